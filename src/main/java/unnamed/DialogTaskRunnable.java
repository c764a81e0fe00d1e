/*
 * Packs a progress dialog, a flag, a text and two objects into a Runnable that hands them to one
 * of three result handlers, chosen by mode. Mode 0 goes to the product-delete handler. Mode 1 goes
 * to the store-product save handler. Any other mode goes to the stock-transfer source-products
 * handler. What first and second hold depends on the mode, and run casts them separately in each
 * branch.
 */
package unnamed;

import android.app.ProgressDialog;

import com.syvofen.pos.AddEditProductActivity;
import com.syvofen.pos.AddEditProductActivity$showDeleteConfirmation$1$1;
import com.syvofen.pos.Product;
import com.syvofen.pos.SelectStoreProductsActivity;
import com.syvofen.pos.SelectStoreProductsActivity$saveProductAssignments$1$onResult$1$1;
import com.syvofen.pos.StockTransferActivity;
import com.syvofen.pos.StockTransferActivity$fetchSourceProducts$1;

import java.util.List;

public final class DialogTaskRunnable implements Runnable {
	public final int mode;
	public final boolean flag;
	public final String text;
	public final ProgressDialog dialog;
	public final Object first;
	public final Object second;

	/**
	 * Always sets mode 0, with the activity in first and the product in second. That is the
	 * reverse of the slot order the list constructor uses.
	 */
	public DialogTaskRunnable(ProgressDialog progressDialog, AddEditProductActivity addEditProductActivity, Product product, boolean z, String str) {
		this.mode = 0;
		this.dialog = progressDialog;
		this.first = addEditProductActivity;
		this.second = product;
		this.flag = z;
		this.text = str;
	}

	@Override
	public final void run() {
		String str = this.text;
		boolean z = this.flag;
		ProgressDialog progressDialog = this.dialog;
		switch (this.mode) {
			case 0:
				AddEditProductActivity activity = (AddEditProductActivity) this.first;
				Product product = (Product) this.second;
				AddEditProductActivity$showDeleteConfirmation$1$1.handleDeleteResult(progressDialog, activity, product, z, str);
				return;
			case 1:
				List products = (List) this.first;
				SelectStoreProductsActivity activity2 = (SelectStoreProductsActivity) this.second;
				SelectStoreProductsActivity$saveProductAssignments$1$onResult$1$1.handleSaveResult(progressDialog, z, products, activity2, str);
				return;
			default:
				List products2 = (List) this.first;
				StockTransferActivity activity3 = (StockTransferActivity) this.second;
				StockTransferActivity$fetchSourceProducts$1.handleSourceProductsResult(progressDialog, z, products2, activity3, str);
				return;
		}
	}

	/**
	 * First holds the product list and second the activity. The activity must be a
	 * SelectStoreProductsActivity for mode 1 and a StockTransferActivity for any other mode except
	 * 0. Otherwise the cast in run throws ClassCastException.
	 */
	public DialogTaskRunnable(ProgressDialog progressDialog, boolean z, List list, BaseActivity baseActivity, String str, int mode) {
		this.mode = mode;
		this.dialog = progressDialog;
		this.flag = z;
		this.first = list;
		this.second = baseActivity;
		this.text = str;
	}
}
