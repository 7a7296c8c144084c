/*
 * Adds nothing to FileProvider; it only gives the provider its own class.
 */
package com.renroza.app;

import androidx.core.content.FileProvider;

public class AppUpdatesFileProvider extends FileProvider {
}
