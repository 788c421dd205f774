/*
 * Extends the support library FileProvider without adding any behaviour.
 */
package com.garronia.helper;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
