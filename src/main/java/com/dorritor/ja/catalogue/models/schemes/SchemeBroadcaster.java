/*
 * Handlers that implement this receive each Uri that transition() dispatches.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.net.Uri;

public interface SchemeBroadcaster
{
	/**
	 * スキームによる遷移の後に Uri を配信する。
	 **/
	public abstract void broadcast(Uri uri);
}
