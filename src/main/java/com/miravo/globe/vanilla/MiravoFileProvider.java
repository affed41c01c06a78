/*
 * Empty subclass of the AndroidX FileProvider, giving the app its own content-URI provider class.
 */
package com.miravo.globe.vanilla;

import androidx.core.content.FileProvider;

public class MiravoFileProvider extends FileProvider {

}
