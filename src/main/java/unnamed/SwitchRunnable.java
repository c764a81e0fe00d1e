/*
 * Runs one of many small actions on a single target object, chosen by the id given at
 * construction, so one Runnable class serves many call sites. The larger branches recreate an
 * activity (through a reflective relaunch on Android 8.x), advance spring animations by one frame
 * and request the next, load emoji font metadata and report it to a callback, emit lifecycle pause
 * and stop events, and settle a side sheet. Most other ids pass the target to a single method. The
 * target must have the type its id expects, or run throws ClassCastException.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.syvofen.pos.AddEditProductActivity;
import com.syvofen.pos.ImageLoader;
import com.syvofen.pos.LoginActivity;
import com.syvofen.pos.NetworkClient;
import com.syvofen.pos.ProductAdapter;
import com.syvofen.pos.SyncActivity;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

public final class SwitchRunnable implements Runnable {
	public final int id;
	public final Object target;

	/**
	 * The id picks the branch in run and fixes how target is cast. Any id without its own case,
	 * including negative ones, falls to the default branch, which shows the soft keyboard for a
	 * View.
	 */
	public SwitchRunnable(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (id) {
			case 0: {
				Activity activity = (Activity) target;
				// An activity that is already finishing is left alone.
				if (!activity.isFinishing()) {
					Handler mainHandler = ActivityRelauncher.mainHandler;
					Method relaunchMethod = ActivityRelauncher.relaunchMethod;
					int sdk = Build.VERSION.SDK_INT;
					// From API 28 on, recreate() is used directly.
					if (sdk >= 28) {
						activity.recreate();
					} else {
						// Older releases relaunch through the activity thread; any failure falls back to recreate()
						if ((sdk != 26 && sdk != 27 || relaunchMethod != null)
								&& (ActivityRelauncher.performStopThreeArgs != null || ActivityRelauncher.performStopTwoArgs != null)) {
							// The reflective path needs both the activity's token and its
							// main-thread object. If either is null, control drops to the plain
							// recreate() below.
							try {
								Object token = ActivityRelauncher.tokenField.get(activity);
								if (token != null) {
									Object mainThread = ActivityRelauncher.mainThreadField.get(activity);
									if (mainThread != null) {
										Application application = activity.getApplication();
										// The callbacks are registered before the relaunch so they
										// see the events it triggers. The finally block posts a
										// second PairedRunnable (code 2), carrying the application
										// and the callbacks, even if the relaunch throws.
										RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
										application.registerActivityLifecycleCallbacks(callbacks);
										mainHandler.post(new PairedRunnable(callbacks, token, 1));
										// Only API 26 and 27 use the reflective relaunch method.
										// Earlier releases reach this point too, and call
										// recreate() between the two posts.
										boolean isOreo = sdk == 26 || sdk == 27;
										try {
											if (isOreo) {
												Integer zero = 0;
												Boolean no = Boolean.FALSE;
												relaunchMethod.invoke(mainThread, token, null, null, zero, no, null, null, no, no);
											} else {
												activity.recreate();
											}
										} finally {
											mainHandler.post(new PairedRunnable(application, callbacks, 2));
										}
										// Returning here skips the fallback, so the activity is
										// recreated only once.
										return;
									}
								}
							} catch (Throwable ignored) {
								// handled by the plain recreate below
							}
						}
						// Reached when the reflective prerequisites are missing, when a required
						// field is null, or when anything in the try throws, including the
						// relaunch itself.
						activity.recreate();
					}
				}
				return;
			}
			case 1:
				AddEditProductActivity.onTutorialDismissed((AddEditProductActivity) target);
				return;
			case 2: {
				// The target's dispatcher handler owns the callback list stepped here. Each entry
				// is a SpringAnimator or a null slot left by one that finished.
				FrameAnimationHandler animationHandler = (FrameAnimationHandler) ((FrameAnimationHandler) target).dispatcher.handler;
				long frameTimeMillis = SystemClock.uptimeMillis();
				ArrayList arrayList = animationHandler.callbacks;
				// Two uptime readings are taken: frameTimeMillis is the frame time handed to the
				// animators, and j is the cutoff for delayed starts.
				long j = SystemClock.uptimeMillis();
				for (int i = 0; i < arrayList.size(); i++) {
					SpringAnimator animator = (SpringAnimator) arrayList.get(i);
					if (animator != null) {
						SimpleMap delayedStartTimes = animationHandler.delayedStartTimes;
						Long startTime = (Long) delayedStartTimes.get(animator);
						if (startTime != null) {
							// An animator whose delayed start time is not yet past is skipped this
							// frame. Once that time has passed, its entry is removed and it steps
							// from then on.
							if (startTime >= j) {
								continue;
							}
							delayedStartTimes.remove(animator);
						}
						long lastFrameTime = animator.lastFrameTime;
						// A lastFrameTime of 0 marks the first frame. The animator only records
						// the time and pushes its current value, without stepping.
						if (lastFrameTime == 0) {
							animator.lastFrameTime = frameTimeMillis;
							animator.setPropertyValue(animator.value);
						} else {
							animator.lastFrameTime = frameTimeMillis;
							float f = SpringAnimator.getFrameHandler().durationScale;
							// Elapsed time is divided by the duration scale, so 16 ms at scale 0.5
							// becomes a 32 ms step. A scale of 0 makes the step Integer.MAX_VALUE
							// ms.
							long j2 = f == 0.0f ? Integer.MAX_VALUE : (long) ((frameTimeMillis - lastFrameTime) / f);
							float f2 = animator.pendingPosition;
							boolean z2;
							// An end request adopts any pending position, snaps to the final
							// position with zero velocity, and finishes the animator this frame.
							if (animator.endRequested) {
								if (f2 != Float.MAX_VALUE) {
									animator.spring.finalPosition = f2;
									animator.pendingPosition = Float.MAX_VALUE;
								}
								animator.value = (float) animator.spring.finalPosition;
								animator.velocity = 0.0f;
								animator.endRequested = false;
								z2 = true;
							} else {
								SpringParams spring = animator.spring;
								float newValue;
								// Float.MAX_VALUE in pendingPosition means there is no pending
								// target. With one, the step is split: the first half runs toward
								// the old final position, then the pending one is adopted for the
								// second half. Integer division gives each half 16 ms of a 33 ms
								// step.
								if (f2 != Float.MAX_VALUE) {
									ValueVelocity firstHalf = spring.updateValues(animator.value, animator.velocity, j2 / 2);
									SpringParams springParams = animator.spring;
									springParams.finalPosition = animator.pendingPosition;
									animator.pendingPosition = Float.MAX_VALUE;
									ValueVelocity secondHalf = springParams.updateValues(firstHalf.value, firstHalf.velocity, j2 / 2);
									newValue = secondHalf.value;
									animator.value = newValue;
									animator.velocity = secondHalf.velocity;
								} else {
									ValueVelocity step = spring.updateValues(animator.value, animator.velocity, j2);
									newValue = step.value;
									animator.value = newValue;
									animator.velocity = step.velocity;
								}
								// Clamps the value into the finite float range.
								float max = Math.max(newValue, -3.4028235E38f);
								animator.value = max;
								animator.value = Math.min(max, Float.MAX_VALUE);
								float f4 = animator.velocity;
								SpringParams params = animator.spring;
								params.getClass();
								// The animation finishes only when speed is below
								// velocityThreshold and distance to the final position is below
								// valueThreshold. It then snaps exactly to the final position with
								// zero velocity.
								if (!(Math.abs(f4) < params.velocityThreshold) || !(Math.abs(animator.value - ((float) params.finalPosition)) < params.valueThreshold)) {
									z2 = false;
								} else {
									animator.value = (float) animator.spring.finalPosition;
									animator.velocity = 0.0f;
									z2 = true;
								}
							}
							// Clamped again because the end-request path skips the clamp above.
							float min = Math.min(animator.value, Float.MAX_VALUE);
							animator.value = min;
							animator.value = Math.max(min, -3.4028235E38f);
							animator.setPropertyValue(animator.value);
							// On finish the animator stops and drops any delayed start. Its slot
							// in the frame handler's list is set to null and the list marked
							// dirty, rather than removed, so indices stay stable while the list is
							// being iterated. lastFrameTime is reset so that a restart counts as a
							// first frame.
							if (z2) {
								ArrayList endListeners = animator.endListeners;
								animator.running = false;
								FrameAnimationHandler handler = SpringAnimator.getFrameHandler();
								handler.delayedStartTimes.remove(animator);
								ArrayList handlerCallbacks = handler.callbacks;
								int indexOf = handlerCallbacks.indexOf(animator);
								if (indexOf >= 0) {
									handlerCallbacks.set(indexOf, null);
									handler.listDirty = true;
								}
								animator.lastFrameTime = 0L;
								for (int i2 = 0; i2 < endListeners.size(); i2++) {
									if (endListeners.get(i2) != null) {
										endListeners.get(i2).getClass();
										EndListenerNotifier.notifyEnd();
									}
								}
								// Null listener slots are purged in a separate backwards pass, so
								// removals do not shift entries that have not been visited yet.
								for (int i2 = endListeners.size() - 1; i2 >= 0; i2--) {
									if (endListeners.get(i2) == null) {
										endListeners.remove(i2);
									}
								}
							}
						}
					}
				}
				// Null slots are compacted only after a finish has marked the list dirty. Removing
				// from the back keeps the remaining indices valid.
				if (animationHandler.listDirty) {
					for (int size = arrayList.size() - 1; size >= 0; size--) {
						if (arrayList.get(size) == null) {
							arrayList.remove(size);
						}
					}
					// When no animators are left on API 33 and up, the duration-scale listener is
					// unregistered and its holder cleared.
					if (arrayList.size() == 0) {
						if (Build.VERSION.SDK_INT >= 33) {
							ObjectHolder holder = animationHandler.scaleListenerHolder;
							Object obj = holder.value;
							ValueAnimator.unregisterDurationScaleChangeListener((ScaleChangeListener) obj);
							holder.value = null;
						}
					}
					animationHandler.listDirty = false;
				}
				// While any animator remains, the next frame is requested from the Choreographer
				// with the handler's frame runnable. Stepping therefore repeats each frame until
				// the list is empty.
				if (arrayList.size() > 0) {
					ObjectHolder scheduler = animationHandler.frameScheduler;
					SwitchRunnable frameRunnable = animationHandler.frameRunnable;
					((Choreographer) scheduler.value).postFrameCallback(new FrameCallbackAdapter(frameRunnable));
					return;
				}
				return;
			}
			case 3:
				((CarouselLayoutManager) target).o0();
				return;
			case 4:
				((RefreshTarget) target).refresh(true);
				return;
			case 5: {
				PendingActionHolder holder = (PendingActionHolder) target;
				// The action is run first and cleared afterwards, so an action that throws stays
				// pending. A null action does nothing.
				Runnable runnable = holder.pendingAction;
				if (runnable != null) {
					runnable.run();
					holder.pendingAction = null;
				}
				return;
			}
			case 6:
				DeferredWork.runDeferred((DeferredWork) target);
				return;
			case 7: {
				DropdownIconDelegate delegate = (DropdownIconDelegate) target;
				// Sets the end icon's checked state to whether the dropdown is showing, and
				// remembers that state for later comparison.
				boolean popupShowing = delegate.autoCompleteView.isPopupShowing();
				delegate.setEndIconChecked(popupShowing);
				delegate.lastPopupShowing = popupShowing;
				return;
			}
			case 8: {
				FontMetadataLoader loader = (FontMetadataLoader) target;
				// Nothing is loaded if no callback is registered at the start.
				synchronized (loader.lock) {
					if (loader.callback == null) {
						return;
					}
				}
				try {
					FontResult font = loader.fetchFont();
					int resultCode = font.resultCode;
					if (resultCode == 2) {
						synchronized (loader.lock) {
						}
					}
					// Any result code other than 0 becomes an exception and is reported through
					// onFailed.
					if (resultCode != 0) {
						throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
					}
					EmojiMetadata metadata;
					try {
						int traceLevel = TraceHelper.level;
						Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
						Context context = loader.context;
						FontResult[] fonts = {font};
						FontFileUtils.beginTraceSection("TypefaceCompat.createFromFontInfo");
						Typeface typeface;
						try {
							typeface = TypefaceCompatHolder.impl.createFromFontInfo(context, fonts, 0);
						} finally {
							Trace.endSection();
						}
						MappedByteBuffer buffer = FontFileUtils.mapFile(loader.context, font.fileUri);
						// Building the metadata needs both the mapped font file and the typeface.
						if (buffer == null || typeface == null) {
							throw new RuntimeException("Unable to open file.");
						}
						try {
							Trace.beginSection("EmojiCompat.MetadataRepo.create");
							metadata = new EmojiMetadata(typeface, FontCompatImpl.readMetadata(buffer));
						} finally {
							Trace.endSection();
						}
					} finally {
						Trace.endSection();
					}
					// The callback is read again under the lock because it can change while
					// loading runs. The loader is cleaned up after both success and failure.
					synchronized (loader.lock) {
						LoaderCallback callback = loader.callback;
						if (callback != null) {
							callback.onLoaded(metadata);
						}
					}
					loader.cleanUp();
					return;
				} catch (Throwable th) {
					synchronized (loader.lock) {
						LoaderCallback callback = loader.callback;
						if (callback != null) {
							callback.onFailed(th);
						}
					}
					loader.cleanUp();
					return;
				}
			}
			case 9:
				ImageLoader.reportLoadFailure((ItemClickListener) target);
				return;
			case 10:
				LoginActivity.resetBackExitFlag((LoginActivity) target);
				return;
			case 11:
				MaterialButton materialButton = (MaterialButton) target;
				int[] iArr = MaterialButton.F;
				materialButton.e();
				return;
			case 12: {
				MultiHolder holder = (MultiHolder) target;
				ViewCallbackHost host = (ViewCallbackHost) holder.first;
				if (host != null) {
					// The holder is ignored when its first element is null.
					host.dispatch((ViewCallback) holder.second, (View) holder.third, true);
					return;
				}
				return;
			}
			// Ids 13 to 20 each pass a NetworkClient callback to the static method that delivers
			// its result or failure.
			case 13:
				NetworkClient.deliverBranchBattleFailure((NetworkClient.BranchBattleCallback) target);
				return;
			case 14:
				NetworkClient.deliverTransactionsFailure((NetworkClient.SyncTransactionsCallback) target);
				return;
			case 15:
				NetworkClient.reportConnectionFailure((NetworkClient.AiForecastCallback) target);
				return;
			case 16:
				NetworkClient.notifyCrossBranchStockFailure((NetworkClient.CrossBranchStockCallback) target);
				return;
			case 17:
				NetworkClient.deliverIncomingTransfersFailure((NetworkClient.IncomingTransfersCallback) target);
				return;
			case 18:
				NetworkClient.deliverLoginFailure((NetworkClient.LoginCallback) target);
				return;
			case 19:
				NetworkClient.deliverLogoDownloadFailure((NetworkClient.DownloadLogoCallback) target);
				return;
			case 20:
				NetworkClient.deliverStoreList((NetworkClient.SyncStoresCallback) target);
				return;
			case 21: {
				ProcessLifecycleTracker this$0 = (ProcessLifecycleTracker) target;
				androidx.lifecycle.a registry = this$0.registry;
				// ON_PAUSE is sent when nothing is resumed. ON_STOP is sent only when nothing is
				// started and a pause has already been sent, so stop never comes before pause.
				if (this$0.resumedCount == 0) {
					this$0.pauseSent = true;
					registry.e(LifecycleEvent.ON_PAUSE);
				}
				if (this$0.startedCount == 0 && this$0.pauseSent) {
					registry.e(LifecycleEvent.ON_STOP);
					this$0.stopSent = true;
					return;
				}
				return;
			}
			case 22:
				ProductAdapter.ProductViewHolder.runEndAction((Action) target);
				return;
			case 23:
				((DeferredTask) target).execute();
				return;
			case 24: {
				StateSettler settler = (StateSettler) target;
				// The posted flag is cleared first so that a new settle can be posted. While the
				// drag helper is still settling, settling repeats toward the target state.
				// Otherwise, when h is 2, w is called with the target state.
				settler.posted = false;
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settler.behavior;
				DragHelper dragHelper = sideSheetBehavior.i;
				if (dragHelper != null && dragHelper.continueSettling()) {
					settler.settleTo(settler.targetState);
					return;
				} else {
					if (sideSheetBehavior.h == 2) {
						sideSheetBehavior.w(settler.targetState);
						return;
					}
					return;
				}
			}
			case 25:
				SyncActivity.scrollConsoleToBottom((SyncActivity) target);
				return;
			case 26: {
				TextInputLayout textInputLayout = (TextInputLayout) target;
				int[][] iArr2 = TextInputLayout.D0;
				textInputLayout.e.requestLayout();
				return;
			}
			default: {
				View view2 = (View) target;
				// Flag 1 is SHOW_IMPLICIT.
				view2.getContext().getSystemService(InputMethodManager.class).showSoftInput(view2, 1);
				return;
			}
		}
	}
}
