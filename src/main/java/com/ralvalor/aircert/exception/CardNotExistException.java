/*
 * Checked exception type with no members, so callers can tell it apart only by its type.
 */
package com.ralvalor.aircert.exception;

public class CardNotExistException extends Exception {
}
