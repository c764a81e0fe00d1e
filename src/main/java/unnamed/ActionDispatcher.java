/*
 * Routes callbacks from several interfaces to static handlers on app screens and adapters, passing
 * along the stored target. Most methods choose the handler by the integer kind fixed at
 * construction. The caller must pair kind with a target of the matching type, or the casts throw
 * ClassCastException. Besides dispatch, c searches a character sequence for the earliest
 * occurrence of any string in the target list and returns the match index and matched length.
 * commitContent turns content committed by an input method into a payload handed to the target
 * view.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.syvofen.pos.AddEditProductActivity;
import com.syvofen.pos.AuditActivity;
import com.syvofen.pos.BranchBattleActivity;
import com.syvofen.pos.DashboardActivity;
import com.syvofen.pos.HistoryActivity;
import com.syvofen.pos.OperatorStockActivity;
import com.syvofen.pos.OwnerMainActivity;
import com.syvofen.pos.ProductAdapter;
import com.syvofen.pos.ProductHistoryHelper;
import com.syvofen.pos.ProductManageAdapter;
import com.syvofen.pos.ProductSalesRecord;
import com.syvofen.pos.SelectStoreProductsActivity;
import com.syvofen.pos.Transaction;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class ActionDispatcher implements ep, c2, mb0, ip {
    /**
     * Selects which handler each switching method calls. In b the values 2, 3, 4, 9 and 10 are
     * named and every other value falls to the default. In e the named values are 0, 5, 11, 12 and
     * 13.
     */
    public final int kind;
    /**
     * Receiver for the chosen handler. Its expected type depends on kind and on the method called,
     * for example a List of String for c or an f6 for commitContent.
     */
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void a(Object obj) {
        // Ignores kind: target is always cast to AddEditProductActivity and the argument to Uri,
        // so only instances built with such a target can take this call.
        AddEditProductActivity.onImagePicked((AddEditProductActivity) this.target, (Uri) obj);
    }

    @Override
    public void b() {
        // Any unlisted kind reaches the default branch and casts target to
        // SelectStoreProductsActivity, which throws ClassCastException for any other target type.
        switch (this.kind) {
            case 2:
                AuditActivity.resetAndReload((AuditActivity) this.target);
                return;
            case 3:
                BranchBattleActivity.reloadData((BranchBattleActivity) this.target);
                return;
            case 4:
                DashboardActivity.refreshStats((DashboardActivity) this.target);
                return;
            case 9:
                OperatorStockActivity.onSwipeRefresh((OperatorStockActivity) this.target);
                return;
            case 10:
                OwnerMainActivity.onSwipeRefresh((OwnerMainActivity) this.target);
                return;
            default:
                SelectStoreProductsActivity.onRefreshRequested((SelectStoreProductsActivity) this.target);
                return;
        }
    }

    @Override
    public Object c(Object receiver, Object start) {
        // Finds, from index start, the first position where any string in target occurs in
        // receiver. Returns a b20 holding that index and the matched string's length, or null when
        // nothing matches.
        b20 pair;
        List list = (List) this.target;
        CharSequence charSequence = (CharSequence) receiver;
        int intValue = ((Integer) start).intValue();
        // Fails fast with NullPointerException when receiver is null.
        charSequence.getClass();
        search:
        {
            // A single candidate is handed to ma0.E0, and a non-negative result is used as the
            // match index. For example, needle "ab" found at 3 ends as (3, 2) after the final
            // conversion.
            if (list.size() == 1) {
                int size = list.size();
                if (size == 0) {
                    throw new NoSuchElementException("List is empty.");
                }
                if (size != 1) {
                    g3.l("List has more than one element.");
                    return null;
                }
                String needle = (String) list.get(0);
                int index = ma0.E0(charSequence, needle, intValue, false, 4);
                if (index >= 0) {
                    Integer num = Integer.valueOf(index);
                    pair = new b20(num, needle);
                } else {
                    pair = null;
                }
            } else {
                // Negative starts are clamped to 0. The pr is built from the clamped start, the
                // sequence length and 1, and its b and c fields are then read as the last position
                // and the step.
                intValue = intValue < 0 ? 0 : intValue;
                pr range = new pr(intValue, charSequence.length(), 1);
                // String receivers use String.regionMatches directly; any other CharSequence goes
                // through ma0.H0 with the same candidate, offset and length.
                if (charSequence instanceof String) {
                    int step = range.c;
                    int last = range.b;
                    // Skips the scan entirely when the range is empty for its step direction,
                    // leaving the result null.
                    if ((step > 0 && intValue <= last) || (step < 0 && last <= intValue)) {
                        while (true) {
                            // At each position the candidates are tried in list order and the
                            // first that matches wins. So with ["a", "ab"] at a position holding
                            // "ab", the result length is 1, not 2.
                            Iterator it = list.iterator();
                            Object match = null;
                            while (true) {
                                if (it.hasNext()) {
                                    match = it.next();
                                    // Compares the whole candidate against receiver starting at
                                    // intValue. A candidate that would run past the end of
                                    // receiver does not match.
                                    if (((String) match).regionMatches(0, (String) charSequence, intValue, ((String) match).length())) {
                                        break;
                                    }
                                } else {
                                    match = null;
                                    break;
                                }
                            }
                            String found = (String) match;
                            if (found == null) {
                                // The equality test ends the scan after the last position has been
                                // tried, whichever way step points.
                                if (intValue == last) {
                                    break;
                                }
                                intValue += step;
                            } else {
                                Integer num = Integer.valueOf(intValue);
                                pair = new b20(num, found);
                                break search;
                            }
                        }
                    }
                    // Reached only when every position was tried without a match.
                    pair = null;
                } else {
                    int step = range.c;
                    int last = range.b;
                    if ((step > 0 && intValue <= last) || (step < 0 && last <= intValue)) {
                        while (true) {
                            Iterator it = list.iterator();
                            Object match = null;
                            while (true) {
                                if (it.hasNext()) {
                                    match = it.next();
                                    if (ma0.H0((String) match, charSequence, intValue, ((String) match).length(), false)) {
                                        break;
                                    }
                                } else {
                                    match = null;
                                    break;
                                }
                            }
                            String found = (String) match;
                            if (found == null) {
                                if (intValue == last) {
                                    break;
                                }
                                intValue += step;
                            } else {
                                Integer num = Integer.valueOf(intValue);
                                pair = new b20(num, found);
                                break search;
                            }
                        }
                    }
                    pair = null;
                }
            }
        }
        if (pair != null) {
            // Replaces the matched string with its length, so callers get index and length. For
            // example, a match of "cd" at 4 becomes (4, 2).
            return new b20(pair.a, Integer.valueOf(((String) pair.b).length()));
        }
        return null;
    }

    public boolean commitContent(og contentInfo, int i, Bundle bundle) {
        // Returns true only when lg0.j, given the target view and the built payload, returns null.
        f6 view = (f6) this.target;
        // On API 25 and up, when the lowest flag bit is set, d() is called on the content's lr
        // first. If it throws, the failure is logged as a failed permission request and the commit
        // is abandoned with false. Otherwise the lr's b() value is stored under the
        // INPUT_CONTENT_INFO extra.
        if (Build.VERSION.SDK_INT >= 25 && (i & 1) != 0) {
            try {
                ((lr) contentInfo.b).d();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((lr) contentInfo.b).b();
            // A supplied bundle is copied rather than modified, so the caller's Bundle is left
            // unchanged.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        lr impl = (lr) contentInfo.b;
        // The ClipData takes its description from impl.a() and a single item from impl.c(). The
        // same value 2 goes to whichever builder is chosen below.
        ClipData clipData = new ClipData(impl.a(), new ClipData.Item(impl.c()));
        ye builder;
        // API 31 and up build through og; older releases use ze with its fields set directly. Both
        // then receive impl.e() and the extras.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new og(clipData, 2);
        } else {
            ze compatBuilder = new ze();
            compatBuilder.b = clipData;
            compatBuilder.c = 2;
            builder = compatBuilder;
        }
        builder.p(impl.e());
        builder.setExtras(bundle);
        return lg0.j(view, builder.build()) == null;
    }

    @Override
    public Object e(Object obj) {
        // Mapping callback. Kind 0 renders an element as text and prints "(this Collection)" when
        // the element is the target itself, so that element is never passed to String.valueOf.
        switch (this.kind) {
            case 0:
                return obj == ((p) this.target) ? "(this Collection)" : String.valueOf(obj);
            case 5:
                return HistoryActivity.HistoryPagerAdapter.openTransactionDetail((HistoryActivity) this.target, (Transaction) obj);
            case 11:
                return ProductAdapter.ProductViewHolder.toggleImageVisibility((ProductAdapter.ProductViewHolder) this.target, (Boolean) obj);
            case 12:
                return ProductHistoryHelper.openTransactionDetail((Activity) this.target, (ProductSalesRecord) obj);
            case 13:
                return ProductManageAdapter.ManageViewHolder.updateImageVisibility((ProductManageAdapter.ManageViewHolder) this.target, (Boolean) obj);
            default:
                // Any other kind needs a non-null argument, which getClass checks and then
                // ignores, and returns target's a().
                i2 source = (i2) this.target;
                obj.getClass();
                return source.a();
        }
    }
}
