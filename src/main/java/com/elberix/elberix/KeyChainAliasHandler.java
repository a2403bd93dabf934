/*
 * Stores the alias chosen by the system key-chain picker into the converter's profile, then
 * resumes the conversion.
 */
package com.elberix.elberix;

import android.security.KeyChainAliasCallback;

final class KeyChainAliasHandler implements
	KeyChainAliasCallback {
private final ConfigConverter converter;

KeyChainAliasHandler(ConfigConverter converter) {
	this.converter = converter;
}

@Override
public final void alias(String alias) {
	// The alias is assigned before onAliasChosen so the callback sees it; it is null when nothing
	// is chosen.
	converter.profile.alias = alias;
    converter.onAliasChosen();
}
}
