/*
 * Turns app-scheme Uris into screen transitions through the activity's TransitionManager.
 * transition() first runs the on_destroy orders and may hand the Uri back through
 * closeModalIfNeeded. Otherwise it picks tab, push, modal or modal-with-push-animation from the
 * transition parameter, then broadcasts the Uri when the subclass is a SchemeBroadcaster.
 * UrlBuilder wraps web links into the web or agreement scheme. Pending refresh actions live as a
 * string set in AppPreferences: processOnDestroyOrders adds them and popPendingAction consumes
 * them.
 */
package com.dorritor.ja.catalogue.models.schemes;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.api_clients.platforms.order.ReadOrderHistoryClient;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.StringUtils;
import com.dorritor.ja.catalogue.helpers.refresh.ClientRefresher;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.catalogue.presentation.NavigationHost;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class WebSchemeHandler
{
	/**
	 * These names are stored in the pending-action preference set, and callers test and clear them
	 * with popPendingAction.
	 */
	public static final String PENDING_ACTION_REFRESH_ITEM_SUMMARY = "PENDING_ACTION_REFRESH_ITEM_SUMMARY";
	public static final String PENDING_ACTION_REFRESH_STORE_SUMMARY = "PENDING_ACTION_REFRESH_STORE_SUMMARY";
	public static final String PENDING_ACTION_REFRESH_STYLE_SUMMARY = "PENDING_ACTION_REFRESH_STYLE_SUMMARY";
	public static final String PENDING_ACTION_REFRESH_STORE_ENTRY = "PENDING_ACTION_REFRESH_STORE_ENTRY";
	
	/**
	 * The activity is held weakly, so once it is collected getActivity returns null and the
	 * manager-based steps return without acting.
	 */
	private final WeakReference<Activity> mActivity;
	
	public WebSchemeHandler(@NonNull final Activity activity)
	{
		mActivity = new WeakReference<Activity>(activity);
	}
	
	public abstract String getHost();
	
	public static class UrlBuilder
	{
		private Uri.Builder uriBuilder;
		
		public UrlBuilder(@NonNull String original)
		{
			final Uri uri = Uri.parse(original);
			// Only http or https links that TransitionManager does not send to an external browser
			// get wrapped. Any other string is used unchanged as the builder's base.
			if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) &&
					!TransitionManager.isExternalBrowserUri(uri))
			{
				final String scheme;
				Start start = MobileAppModel.getInstance().getCachedStart();
				// The three agreement URLs from the cached start data get the agreement host. Any
				// other link, or no cached data, gets the web host.
				if (start != null &&
						(TextUtils.equals(original, start.get("agreement_push_set_url")) ||
						TextUtils.equals(original, start.get("agreement_location_url")) ||
						TextUtils.equals(original, start.get("agreement_url"))))
					scheme = "uniqloapp://agreement";
				else
					scheme = "uniqloapp://web";
				
				uriBuilder = Uri.parse(scheme).buildUpon();
				
				// 余計なuqappパラメータがある場合は除去する
				final Uri.Builder remover = uri.buildUpon();
				// The inner url keeps every parameter except the two title keys and
				// uqapp_on_destroy, which are moved onto the outer Uri. A repeated key keeps only
				// its first value.
				remover.clearQuery();
				for (String name : uri.getQueryParameterNames())
				{
					if ("uqapp_title".equals(name) ||
							"uniqloapp_title".equals(name) ||
							"uqapp_on_destroy".equals(name))
						continue;
					remover.appendQueryParameter(name, uri.getQueryParameter(name));
				}
				appendParam("url", remover.build().toString());
				
				if ("push".equals(StringUtils.normalize(uri.getQueryParameter("uqapp_transition"))))
					appendParam("transition", "push");
				else
					appendParam("transition", "modal_with_push_animation");
				
				for (String name : new String[]{"uqapp_title", "uniqloapp_title"})
				{
					if (uri.getQueryParameterNames().contains(name))
						appendParam(name, uri.getQueryParameter(name));
				}
				// The key is renamed to on_destroy, which processOnDestroyOrders reads when this
				// Uri later reaches transition().
				if (uri.getQueryParameterNames().contains("uqapp_on_destroy"))
					appendParam("on_destroy", uri.getQueryParameter("uqapp_on_destroy"));
			}
			else
			{
				uriBuilder = uri.buildUpon();
			}
		}
		
		public UrlBuilder appendParam(String key, String value)
		{
			uriBuilder.appendQueryParameter(key, value);
			return this;
		}
		
		public UrlBuilder appendIntParam(String key, int value)
		{
			uriBuilder.appendQueryParameter(key, String.valueOf(value));
			return this;
		}
		
		/**
		 * Rebuilds the query without any occurrence of key. The other keys keep their order and
		 * only their first value.
		 */
		public UrlBuilder removeParam(@NonNull final String key)
		{
			final Uri uri = uriBuilder.build();
			final Uri.Builder rebuilder = uri.buildUpon();
			rebuilder.clearQuery();
			
			for (final String name : uri.getQueryParameterNames())
			{
				if (name.equals(key))
					continue;
				
				rebuilder.appendQueryParameter(name, uri.getQueryParameter(name));
			}
			uriBuilder = rebuilder;
			
			return this;
		}
		
		public UrlBuilder replaceParam(@NonNull final String key, @Nullable final String value)
		{
			removeParam(key);
			return appendParam(key, value);
		}
		
		public Uri build()
		{
			return uriBuilder.build();
		}
	}
	
	public void transition(@NonNull final Uri uri)
	{
		// This runs before the close check, so refresh orders apply even when the Uri only closes
		// a modal.
		processOnDestroyOrders(uri);
		if (closeModalIfNeeded(uri))
			return;
		
		final String type = StringUtils.normalize(uri.getQueryParameter("transition"));
		final Activity activity = getActivity();
		// A push becomes a modal when the current BaseActivity forbids going back.
		if ("push".equals(type) &&
				activity instanceof BaseActivity && !((BaseActivity)activity).isBackAllowed())
		{
			transitionModal(uri);
		}
		else
		{
			// Unknown values share the modal branch, so anything other than tab, push or
			// modal_with_push_animation opens a modal.
			switch (type)
			{
			case "tab":
				transitionTab(uri);
				break;
				
			case "push":
				transitionPush(uri);
				break;
				
			case "modal_with_push_animation":
				transitionModalWithPushAnimation(uri);
				break;
				
			case "modal":
			default:
				transitionModal(uri);
				break;
			}
		}
		
		// This is reached after every dispatch, even when the chosen transition returned early
		// because there was no manager.
		if (this instanceof SchemeBroadcaster)
			((SchemeBroadcaster)this).broadcast(uri);
	}
	
	/**
	 * on_destroy is comma-separated: update_order_history refreshes immediately, the collection
	 * entries record pending actions, and unknown entries are ignored.
	 */
	private void processOnDestroyOrders(@NonNull final Uri uri)
	{
		final String onDestroy = uri.getQueryParameter("on_destroy");
		if (onDestroy == null)
			return;
		
		final List<String> orders = Arrays.asList(TextUtils.split(onDestroy, ","));
		if (orders.contains("update_order_history"))
			new ClientRefresher(getActivity()).refresh(ReadOrderHistoryClient.class);
		
		// 登録済みの店舗一覧の更新
		if (orders.contains("update_collection_store"))
			savePendingAction(PENDING_ACTION_REFRESH_STORE_SUMMARY);
		
		// 店舗詳細の更新
		if (orders.contains("update_collection_store_entry"))
			savePendingAction(PENDING_ACTION_REFRESH_STORE_ENTRY);
		
		// アイテム一覧の更新
		if (orders.contains("update_collection_item"))
			savePendingAction(PENDING_ACTION_REFRESH_ITEM_SUMMARY);
		
		// スタイル一覧の更新
		if (orders.contains("update_collection_style"))
			savePendingAction(PENDING_ACTION_REFRESH_STYLE_SUMMARY);
	}
	
	/**
	 * 指定された名前のクエリパラメータを取り除いた Uri を返す。該当するものがなければ元の Uri を返す。
	 */
	@NonNull
	public static Uri removeQueries(@NonNull final Uri uri, @NonNull final String... names)
	{
		// Kept pairs are collected first so the same Uri can be returned when no name matches. A
		// repeated key keeps its first value.
		final List<Pair<String, String>> remaining = new ArrayList<>();
		boolean removed = false;
		outer:
		for (String name : uri.getQueryParameterNames())
		{
			for (String target : names)
			{
				if (name.equals(target))
				{
					removed = true;
					continue outer;
				}
			}
			remaining.add(Pair.create(name, uri.getQueryParameter(name)));
		}
		
		if (!removed)
			return uri;
		
		final Uri.Builder builder = uri.buildUpon();
		builder.clearQuery();
		for (Pair<String, String> pair : remaining)
			builder.appendQueryParameter(pair.first, pair.second);
		return builder.build();
	}
	
	/**
	 * Merges the name into the stored set, so a duplicate is stored once. With no activity the
	 * action is dropped.
	 */
	private void savePendingAction(@NonNull final String pendingActionName)
	{
		final Activity activity = getActivity();
		if (activity == null)
			return;
		
		final Set<String> actions = new HashSet<>();
		actions.add(pendingActionName);
		
		final AppPreferences prefs = new AppPreferences(activity);
		final Set<String> past = prefs.getStringSet("web_scheme_handler.pending_actions", null);
		if (past != null)
			actions.addAll(past);
		
		prefs.edit().putStringSet("web_scheme_handler.pending_actions", actions).apply();
	}
	
	/**
	 * Removes the action and returns true only when it is stored. A missing set or an absent name
	 * gives false and writes nothing.
	 */
	public static boolean popPendingAction(@NonNull final Context context,
			@NonNull final String pendingAction)
	{
		final AppPreferences prefs = new AppPreferences(context);
		final Set<String> current = prefs.getStringSet("web_scheme_handler.pending_actions", null);
		
		if (current == null)
			return false;
		if (!current.contains(pendingAction))
			return false;
		
		final Set<String> next = new HashSet<>();
		next.addAll(current);
		next.remove(pendingAction);
		prefs.edit().putStringSet("web_scheme_handler.pending_actions", next).apply();
		return true;
	}
	
	@Nullable
	protected TransitionManager getTransitionManager()
	{
		// The activity must implement NavigationHost, or this cast throws ClassCastException. A
		// collected activity gives null.
		NavigationHost activity = (NavigationHost)getActivity();
		return (activity == null) ? null : activity.getTransitionManager();
	}
	
	@Nullable
	public Activity getActivity()
	{
		return mActivity.get();
	}
	
	/**
	 * Passes the host and the query Bundle to navigateToScheme. The modal variants call
	 * startActivityFromScheme instead, and transitionModalWithPushAnimation sets the animation
	 * flag to true.
	 */
	private void transitionPush(@NonNull final Uri uri)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		Bundle data = convertSchemeQueryToBundle(uri);
		manager.navigateToScheme(getHost(), data);
	}
	
	private void transitionModal(@NonNull final Uri uri)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		Bundle data = convertSchemeQueryToBundle(uri);
		manager.startActivityFromScheme(getHost(), data);
	}
	
	/**
	 * The allowed prefixes come from the cached start data, one per line (LF or CRLF). Each line
	 * is trimmed and blank lines are skipped. An empty url, an empty list or no cached start data
	 * always gives false.
	 */
	public static boolean isValidDomain(String url)
	{
		if (!TextUtils.isEmpty(url))
		{
			Start start = MobileAppModel.getInstance().getCachedStart();
			String allowDomain = start != null ? start.get("webview_access_allow_domain") : null;
			if (!TextUtils.isEmpty(allowDomain))
			{
				String[] domains = allowDomain.split("\r?\n");
				for (String domain : domains)
				{
					domain = domain.trim();
					if (!TextUtils.isEmpty(domain) && startsWithAllowedPrefix(url, domain))
						return true;
				}
			}
		}
		
		return false;
	}
	
	private static boolean startsWithAllowedPrefix(@NonNull final String url, @NonNull final String prefix)
	{
		if (!url.startsWith(prefix))
			return false;
		if (url.length() == prefix.length())
			return true;
		
		// 許可エントリ側でホスト部が終わっていれば、続きはパス等なので前方一致でよい
		final Uri prefixUri = Uri.parse(prefix);
		if (prefixUri.getEncodedAuthority() != null &&
				(!TextUtils.isEmpty(prefixUri.getEncodedPath()) ||
				prefixUri.getEncodedQuery() != null || prefixUri.getEncodedFragment() != null))
			return true;
		
		final char next = url.charAt(prefix.length());
		if (next == '/' || next == '?' || next == '#')
			return true;
		return next == ':' && Uri.parse(url).getEncodedUserInfo() == null;
	}
	
	protected boolean isValidDomain(Uri uri)
	{
		String url = uri.getQueryParameter("url");
		return isValidDomain(url);
	}
	
	private void transitionModalWithPushAnimation(@NonNull final Uri uri)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		Bundle data = convertSchemeQueryToBundle(uri);
		manager.startActivityFromSchemeWithAnimation(getHost(), data, true);
	}
	
	/**
	 * Redirects to a tab Uri built from the zero-based positions. A position of (2, 0) gives tab3
	 * with menu=1, Integer.MAX_VALUE gives favorite_tab, a tab of -1 stops, and a menu of -1 omits
	 * menu.
	 */
	private void transitionTab(@NonNull final Uri uri)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		final Pair<Integer, Integer> pos = TransitionManager.findTabPosition(getHost());
		if (pos.first == -1)
			return;
		
		final StringBuilder redirectUri;
		if (pos.first == Integer.MAX_VALUE)
		{
			redirectUri = new StringBuilder("uniqloapp://favorite_tab");
		}
		else
		{
			redirectUri = new StringBuilder("uniqloapp://tab");
			redirectUri.append(pos.first + 1);
		}
		
		char separator = '?';
		if (pos.second != -1)
		{
			redirectUri.append("?menu=");
			redirectUri.append(pos.second + 1);
			separator = '&';
		}
		
		// Every parameter except transition is copied. getQueryParameter decodes, so a value a&b
		// is re-encoded as a%26b.
		for (String key : uri.getQueryParameterNames())
		{
			if (TextUtils.equals(key, "transition"))
				continue;
			
			// デコード済みの値をそのまま連結すると & などでパラメータが崩れるため、エンコードし直す
			redirectUri.append(separator);
			redirectUri.append(Uri.encode(key));
			redirectUri.append("=");
			redirectUri.append(Uri.encode(uri.getQueryParameter(key)));
			separator = '&';
		}
		
		manager.handleUri(Uri.parse(redirectUri.toString()));
	}
	
	/**
	 * Each key gets a scheme: prefix, so url=x becomes scheme:url. A repeated key keeps its first
	 * value.
	 */
	protected Bundle convertSchemeQueryToBundle(@NonNull final Uri uri)
	{
		final Bundle data = new Bundle();
		for (String key : uri.getQueryParameterNames())
			data.putString("scheme:" + key, uri.getQueryParameter(key));
		return data;
	}
	
	/**
	 * A subclass returns true to have every Uri passed to returnUriResult.
	 */
	protected boolean isCloseModalScheme()
	{
		return false;
	}
	
	/**
	 * 条件を満たす場合(「close_modal=1」の指定など)、Uri の処理を TransitionManager に渡してモーダルを閉じる。
	 * @param uri 処理対象のスキーム
	 * @return 処理した場合 true
	 */
	protected boolean closeModalIfNeeded(@NonNull final Uri uri)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return false;
		
		// ホストが tab で始まる場合、またはモーダルを閉じるスキームの場合
		if (uri.getHost().startsWith("tab") || isCloseModalScheme())
		{
			return manager.returnUriResult(uri);
		}
		else
		{
			final String transition = uri.getQueryParameter("transition");
			
			// transition パラメーターに tab が指定された場合はタブ遷移させる
			if (TextUtils.equals(transition, "tab"))
			{
				// Any tab position found, including the favorite-tab value, qualifies. A result of
				// -1 falls through to the close_modal check.
				final Pair<Integer, Integer> pos = TransitionManager.findTabPosition(getHost());
				if (pos.first >= 0)
					return manager.returnUriResult(uri);
			}
			
			return (TextUtils.equals(uri.getQueryParameter("close_modal"), "1") &&
					manager.returnUriResult(uri));
		}
	}
	
	/**
	 * With a current fragment, registers a MenuTransitionListener and goes back, and the waiter
	 * later calls this method on the main thread. Without a fragment, the one-based menu=2 selects
	 * page 1 unless that page is already shown.
	 */
	protected void transitionMenu(@NonNull final Uri uri, final int menuPosition)
	{
		final TransitionManager manager = getTransitionManager();
		if (manager == null)
			return;
		
		final BaseFragment fragment = manager.getCurrentActivityFragment();
		if (fragment != null)
		{
			final MenuTransitionListener listener =
					new MenuTransitionListener(this, manager, fragment, uri, menuPosition);
			manager.addBackStackListener(listener);
			// When goBack returns false no back-stack change follows, so the listener is removed.
			if (!manager.goBack())
				manager.removeBackStackListener(listener);
		}
		else
		{
			final String menuName = uri.getQueryParameter("menu");
			if (menuName != null)
			{
				// A non-numeric menu value throws NumberFormatException here.
				final int page = Integer.valueOf(menuName) - 1;
				if (manager.getPageIndexForTab(menuPosition) != page)
					manager.selectPageInTab(menuPosition, page, convertSchemeQueryToBundle(uri));
			}
		}
	}
	
	public boolean enableStartActivityForResult(final Activity activity)
	{
		return true;
	}
}
