/*
 * An abstract, named type for clipboard primary-clip-changed callbacks; it adds no behavior of its
 * own.
 */
package com.gardatix.chocolate.nm.services;

import android.content.ClipboardManager;

public abstract class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
}
