/*
 * Stores up to five objects and one int so that one of five calls can run later as a Runnable. The
 * calls are an AI chat query, an AI forecast request, marking a transaction paid, fetching cashier
 * and store details, and updating a progress display. Each constructor fixes the mode and chooses
 * which slot holds which argument. Run casts the slots back by mode, and each branch passes the
 * arguments in the order its constructor received them. Slot order differs between constructors,
 * so a constructor and its run branch must change together.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvofen.pos.AiChatActivity;
import com.syvofen.pos.DatabaseHelper;
import com.syvofen.pos.NetworkClient;
import com.syvofen.pos.Transaction;
import com.syvofen.pos.TransactionDetailActivity;
import com.syvofen.pos.UpdateHelper;

import java.io.Serializable;

public final class TaskRunnable implements Runnable {
	public final int mode;
	public final int number;
	/**
	 * Typed Serializable because it holds either a String or an UpdateInfo, depending on the mode.
	 */
	public final Serializable third;
	public final Object first;
	public final Object second;
	public final Object fourth;
	public final Object fifth;

	/**
	 * Mode 0 keeps its arguments in constructor order across first, second, number, third, fourth
	 * and fifth.
	 */
	public TaskRunnable(SharedPreferences sharedPreferences, String str, int i, String str2, AiChatActivity aiChatActivity, DatabaseHelper databaseHelper) {
		this.mode = 0;
		this.first = sharedPreferences;
		this.second = str;
		this.number = i;
		this.third = str2;
		this.fourth = aiChatActivity;
		this.fifth = databaseHelper;
	}

	@Override
	public final void run() {
		int mode = this.mode;
		Object obj = this.fifth;
		Object obj2 = this.fourth;
		Serializable serializable = this.third;
		Object obj3 = this.second;
		Object obj4 = this.first;
		switch (mode) {
			case 0:
				AiChatActivity.runAiQuery((SharedPreferences) obj4, (String) obj3, this.number, (String) serializable, (AiChatActivity) obj2, (DatabaseHelper) obj);
				return;
			case 1:
				NetworkClient.fetchAiForecast2((String) obj3, (String) serializable, (String) obj4, (String) obj2, this.number, (NetworkClient.AiForecastCallback) obj);
				return;
			case 2:
				NetworkClient.markAsPaid((String) obj3, (String) serializable, (String) obj4, this.number, (String) obj2, (NetworkClient.CancelTransactionCallback) obj);
				return;
			case 3:
				TransactionDetailActivity.fetchCashierAndStoreInfo((String) obj3, (String) serializable, this.number, (Transaction) obj4, (TransactionDetailActivity) obj2, (TextView) obj);
				return;
			// Any mode other than 0 to 3 takes the progress-update path. Only the ProgressBar
			// constructor sets that mode (4).
			default:
				UpdateHelper.updateProgress((ProgressBar) obj4, this.number, (TextView) obj3, (UpdateInfo) serializable, (UpdateViews) obj2, (TextView) obj);
				return;
		}
	}

	public TaskRunnable(ProgressBar progressBar, int i, TextView textView, UpdateInfo updateInfo, UpdateViews updateViews, TextView textView2) {
		this.mode = 4;
		this.first = progressBar;
		this.number = i;
		this.second = textView;
		this.third = updateInfo;
		this.fourth = updateViews;
		this.fifth = textView2;
	}

	public TaskRunnable(String str, String str2, int i, Transaction transaction, TransactionDetailActivity transactionDetailActivity, TextView textView) {
		this.mode = 3;
		this.second = str;
		this.third = str2;
		this.number = i;
		this.first = transaction;
		this.fourth = transactionDetailActivity;
		this.fifth = textView;
	}

	/**
	 * The third string goes into first, and run reads second, third, first, number, fourth.
	 * markAsPaid therefore receives the strings in their original order.
	 */
	public TaskRunnable(String str, String str2, String str3, int i, String str4, NetworkClient.CancelTransactionCallback cancelTransactionCallback) {
		this.mode = 2;
		this.second = str;
		this.third = str2;
		this.first = str3;
		this.number = i;
		this.fourth = str4;
		this.fifth = cancelTransactionCallback;
	}

	/**
	 * Like the markAsPaid constructor, the third string goes into first, and run restores the
	 * original string order before the number.
	 */
	public TaskRunnable(String str, String str2, String str3, String str4, int i, NetworkClient.AiForecastCallback aiForecastCallback) {
		this.mode = 1;
		this.second = str;
		this.third = str2;
		this.first = str3;
		this.fourth = str4;
		this.number = i;
		this.fifth = aiForecastCallback;
	}
}
