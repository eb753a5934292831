/*
 * Subclasses FileProvider with no changes, so it behaves exactly as FileProvider.
 */
package com.ralvalor.aircert.provider;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
