/*
 * Hosts a child content fragment behind a placeholder that offers a linkage button; the child is
 * built by reflection from a class name in the arguments. When the page is resumed or selected,
 * loadContent either shows the child directly or, for content that ScreenChecker flags, requests
 * the linkage. A LinkageWaitThread waits for that request, and its NotifyRunnable calls
 * showContent on the main thread. Arguments that arrive while the fragment cannot act are kept in
 * pendingArgs and replayed by onResume. Page selection also arrives through a local broadcast that
 * is registered only between onStart and onStop.
 */
package com.dorritor.ja.catalogue.fragments.linkage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.axes.coupon.CouponFragment;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.databinding.FragmentRequiredLinkageBinding;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.account.Linkage;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RequiredLinkageFragment extends PageFragment {
	private BaseFragment contentFragment;

	/**
	 * Set in onResume and cleared in onSaveInstanceState, so it turns false as soon as state is
	 * saved, even while isResumed() is still true.
	 */
	boolean resumed;

	/**
	 * Arguments waiting for the next onResume, where null means nothing is pending; loadContent,
	 * showContent and NotifyRunnable write it, and each write replaces any earlier value.
	 */
	Bundle pendingArgs;

	/**
	 * Becomes true once args reach the child's onPageSelected; it is kept with instance state, so
	 * onStart does not fire the default selection again.
	 */
	@InstanceState
	private boolean argsDelivered;

	/**
	 * Copy-on-write, so background threads can remove themselves while cancelPendingThreads
	 * iterates over the set.
	 */
	final Set<Thread> threads = new CopyOnWriteArraySet<>();

	private String contentName;

	private FragmentRequiredLinkageBinding binding;

	public RequiredLinkageFragment() {
		super();
	}

	/**
	 * Uses the class's no-argument constructor and gives the child its own copy of this fragment's
	 * arguments plus the same transition-pushed flag. Any reflection failure becomes an Error, so
	 * a bad class name fails here rather than leaving contentFragment null.
	 */
	private BaseFragment createContentFragment(String className) {
		BaseFragment contentFragment;

		try {
			contentFragment = (BaseFragment)Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			throw new Error("coding error", e);
		} catch (java.lang.InstantiationException e) {
			throw new Error();
		} catch (IllegalAccessException e) {
			throw new Error();
		}
		contentFragment.setArguments(new Bundle(getArguments()));
		contentFragment.setTransitionPushed(isTransitionPushed());
		return contentFragment;
	}

	/**
	 * Each extra bundle is merged after the three fixed keys, so an extra that uses one of those
	 * keys overrides it.
	 */
	public static RequiredLinkageFragment newInstance(@NonNull String fragmentClassName,
		@NonNull String contentName, @NonNull String readableName, @NonNull Bundle... bundle) {
		RequiredLinkageFragment f = new RequiredLinkageFragment();
		Bundle args = new Bundle();
		args.putString("content_fragment_class_name", fragmentClassName);
		args.putString("content_fragment_name", contentName);
		args.putString("content_fragment_readable_name", readableName);
		for (Bundle arg : bundle) {
			args.putAll(arg);
		}
		f.setArguments(args);
		f.setContentName(contentName);
		return f;
	}

	/**
	 * The content flag is true from onResume and false from onPageSelected, and it is passed on to
	 * showContent. With no activity, a force-reloaded activity or no cached start data, nothing
	 * happens and the args are dropped.
	 */
	private void loadContent(boolean content, @Nullable Bundle args) {
		if (isResumed() && resumed) {
			BaseActivity activity = (BaseActivity)getActivity();
			if (activity == null || activity.isForceReloaded()) {
				// ignore
			} else if (MobileAppModel.getInstance().getCachedStart() == null) {
				// ignore
			} else if (ScreenChecker.requiresLinkage(getContentName())) {
				MainApplication.getInstance().showProgress();
				// This one-element array is both the flag and the lock shared with the waiting
				// thread. Both callbacks set it, so the wait ends after an error as well as after
				// success.
				final boolean[] ready = new boolean[1];
				AccountModel.getInstance().getLinkage(new ApiCallback<Linkage[]>() {

					@Override
					public void onError(int errorCodeFromApi, @Nullable Linkage[] body) {
						synchronized (ready) {
							ready[0] = true;
							ready.notifyAll();
						}
					}

					@Override
					public void onSuccess(@NonNull Linkage[] consignedResult) {
						synchronized (ready) {
							ready[0] = true;
							ready.notifyAll();
						}
					}
				});
				// Waiting happens off the main thread; NotifyRunnable later reads the linkage from
				// preferences, not from the callback body.
				Thread thread = new LinkageWaitThread(this, ready, args, content);
				thread.start();
				threads.add(thread);
			} else {
				// Content that needs no linkage is shown as if it were linked.
				showContent(true, content, args);
			}
		} else {
			// Not resumed, or state already saved: the args are kept for onResume.
			pendingArgs = args;
		}
	}

	/**
	 * The linkage flag chooses between the child and the placeholder. The content flag decides
	 * whether args reach the child after it resumes (true) or immediately (false).
	 */
	final void showContent(boolean linkage, boolean content, @Nullable final Bundle args) {
		int oldVisibility = binding.placeholder.getVisibility();
		binding.placeholder.setVisibility(linkage ? View.GONE : View.VISIBLE);
		if (linkage) {
			Fragment current = getChildFragmentManager().findFragmentById(R.id.frameLayoutPlaceHolder);
			if (current != contentFragment) {
				try {
					getChildFragmentManager().beginTransaction()
						.replace(R.id.frameLayoutPlaceHolder, contentFragment)
						.commit();
				} catch (IllegalStateException e) {
					// commit throws once state is saved; the args are kept for onResume and the
					// old placeholder visibility is put back, so the screen stays unchanged.
					pendingArgs = args;
					binding.placeholder.setVisibility(oldVisibility);
					return;
				}
				if (content) {
					// The thread rechecks the child's isResumed() each time the child's monitor is
					// notified, then posts onPageSelected back to the main thread.
					Thread thread = new Thread() {

						@Override
						public void run() {
							// ensure contentFragment.onResume() is already called
							synchronized (contentFragment) {
								while (!contentFragment.isResumed()) {
									try {
										contentFragment.wait();
									} catch (InterruptedException e) {
										return;
									}
								}
							}

							// deliver args imitating page is already selected
							if (contentFragment instanceof PageFragment && args != null) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										// No delivery while the activity is finishing.
										if (isActivityFinishing()) {
											return;
										}
										((PageFragment)contentFragment).onPageSelected(args);
										argsDelivered = true;
									}
								});
							}

							threads.remove(this);
						}
					};
					thread.start();
					threads.add(thread);
				}
			} else {
				// The child is already attached, so args go to it at once on this thread.
				if (contentFragment instanceof PageFragment && args != null) {
					((PageFragment)contentFragment).onPageSelected(args);
					argsDelivered = true;
				}
			}
		} else {
			// On leaving the linked state, the attached child is removed and replaced by a fresh
			// instance of the same class built from this fragment's arguments.
			if (getChildFragmentManager().findFragmentById(R.id.frameLayoutPlaceHolder) == contentFragment) {
				getChildFragmentManager().beginTransaction().remove(contentFragment).commit();
				// contentFragment can not be used again in this lifecycle.
				contentFragment = createContentFragment(contentFragment.getClass().getName());
			}
			if (content) {
				if (contentFragment != null) {
					Fragment container = getTransitionManager().getCurrentActivityFragment();
					// The title comes from the child only when this fragment is the transition
					// manager's current fragment.
					if (container instanceof RequiredLinkageFragment) {
						getController().setTitle(getArguments(), contentFragment.getTitle());
					}
				}
			}
		}
	}

	@Override
	public void onPageDeselected(@NonNull Bundle args) {
		super.onPageDeselected(args);
		// Deselection is forwarded to the child when the child is a PageFragment.
		if (contentFragment instanceof PageFragment) {
			((PageFragment)contentFragment).onPageDeselected(args);
		}
	}

	@Override
	public void onPageSelected(@NonNull Bundle args) {
		super.onPageSelected(args);
		// Selection passes content=false, so a child that is already shown receives the args
		// immediately.
		loadContent(false, args);
	}

	public void setContentName(@NonNull String contentName) {
		this.contentName = contentName;
	}

	@Override
	@NonNull
	public String getContentName() {
		return contentName;
	}

	@Override
	public int getTabPosition() {
		return 3;
	}

	@Override
	public Bundle getExtras() {
		// Only coupon content supplies screen-name and page-group extras; every other child yields
		// null.
		if (contentFragment instanceof CouponFragment) {
			Bundle bundle = new Bundle();
			bundle.putString(Constants.screenNameKey,
				Constants.appPath + Constants.couponsPath);
			bundle.putString(Constants.pageGroupKey, Constants.membershipName);
			return bundle;
		} else {
			return null;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String className = getArguments().getString("content_fragment_class_name");
		// A name set through newInstance wins. When the fragment is recreated, the field is empty
		// and is restored from arguments.
		if (contentName == null) {
			contentName = getArguments().getString("content_fragment_name");
		}

		// The child is created only when null, so a view recreated on the same instance keeps its
		// existing child.
		if (contentFragment == null) {
			contentFragment = createContentFragment(className);
		}

		binding = DataBindingUtil.inflate(inflater, R.layout.fragment_required_linkage, container, false);
		binding.setResources(new BaseBindingResources());

		binding.linkageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contentFragment instanceof CouponFragment) {
					new GoogleAnalyticsTracker().trackTap("linkage", "/membership/coupon/", false);
					new GoogleAnalyticsTracker(RequiredLinkageFragment.this).trackTap("/membership/coupon/", "/membership/", true);
				}

				// A tap opens start_linkage_url from the cached start data through the transition
				// manager.
				Uri uri = new WebSchemeHandler.UrlBuilder(MobileAppModel.getInstance().getCachedStart().get("start_linkage_url")).build();

				getTransitionManager().handleUri(uri);
			}
		});

		return binding.getRoot();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// pendingArgs is cleared before loadContent, so a new deferral made inside loadContent is
		// not wiped out.
		Bundle args = pendingArgs;
		pendingArgs = null;
		loadContent(true, args);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing the flag here stops any transaction from being attempted between saving state
		// and the next onResume.
		resumed = false;
	}

	private final IntentFilter selectedFilter = new IntentFilter("page_selected");
	private final BroadcastReceiver pageSelectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String contentName = getContentName();

			// find the tab whose menu links to this content
			int position = -1;
			Start start = MobileAppModel.getInstance().getCachedStart();
			// Scans tabs 1 to 4, and within each tab menu 1 upward until a URL key is missing; the
			// first URL whose host equals contentName gives the index. For example, a match in
			// tab2_menu3_url gives position 1, and with no match the position stays -1.
			loop:
			for (int i = 0; i < 4; i++) {
				for (int j = 0; ; j++) {
					String uri = start.get("tab" + (i + 1) + "_menu" + (j + 1) + "_url");
					if (uri == null) {
						break;
					} else if (contentName.equals(Uri.parse(uri).getHost())) {
						position = i;
						break loop;
					}
				}
			}

			if (getActivity() == null) {
				// fragment is destroyed
				return;
			}
			TransitionManager manager = getTransitionManager();
			if (manager == null) {
				return;
			}

			// Broadcasts about a tab other than the one that holds this content are ignored.
			if (manager.getCurrentTabIndex() != position) {
				return;
			}

			// A matching position selects this page and any other position deselects it, using
			// empty extras when the intent has none.
			if (getArguments().getInt("position") == intent.getIntExtra("position", -1)) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				onPageSelected(extras);
			} else {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				onPageDeselected(extras);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (isPagerChild()) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(pageSelectedReceiver, selectedFilter);
		}

		if (isPagerChild()) {
			// The different defaults (-1 and Integer.MIN_VALUE) stop two missing keys from
			// matching; only the default page, with args not yet delivered, fires an initial
			// selection.
			if (!argsDelivered && getArguments().getInt("position", -1) == getArguments().getInt(
				"default_position", Integer.MIN_VALUE)) {
				onPageSelected(new Bundle());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isPagerChild()) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageSelectedReceiver);
		}
	}

	@Override
	protected void u() {
		// When the child is the attached fragment, BaseFragment's u is called on the child through
		// reflection, and dispatch still reaches any override; failures are ignored. Otherwise the
		// inherited u runs on this fragment.
		if (contentFragment == getChildFragmentManager().findFragmentById(R.id.frameLayoutPlaceHolder)) {
			try {
				Method m = BaseFragment.class.getDeclaredMethod("u");
				m.setAccessible(true);
				m.invoke(contentFragment);
			} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				// NOP
			}
		} else {
			super.u();
		}
	}

	@Override
	public void onStartLoading() {
		// Loading is forwarded only to the child; the inherited onStartLoading is never run on
		// this fragment.
		if (contentFragment != null) {
			contentFragment.onStartLoading();
		}
	}

	@Override
	protected void w() {
		// Same routing as u, but for w.
		if (contentFragment == getChildFragmentManager().findFragmentById(R.id.frameLayoutPlaceHolder)) {
			try {
				Method m = BaseFragment.class.getDeclaredMethod("w");
				m.setAccessible(true);
				m.invoke(contentFragment);
			} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				// NOP
			}
		} else {
			super.w();
		}
	}

	@Override
	public void cancelPendingThreads() {
		super.cancelPendingThreads();
		// The set is copy-on-write, so iteration sees a snapshot and removing inside the loop is
		// allowed; interrupted waiters return without posting.
		for (Thread thread : threads) {
			thread.interrupt();
			threads.remove(thread);
		}
	}
}
