/*
 * Item-click callback that casts the clicked object to Product and passes it, with the stored text
 * and activity, to a ProductActivity handler. Mode 0 opens the edit handler and any other mode
 * opens quick edit. It returns whatever the handler returns.
 */
package unnamed;

import com.syvofen.pos.Product;
import com.syvofen.pos.ProductActivity;

public final class ProductCallback implements ItemClickListener {
	public final int mode;
	public final String text;
	public final ProductActivity activity;

	public ProductCallback(String str, ProductActivity productActivity, int i) {
		this.mode = i;
		this.text = str;
		this.activity = productActivity;
	}

	@Override
	public final Object apply(Object obj) {
		int i = this.mode;
		String str = this.text;
		ProductActivity productActivity = this.activity;
		Product product = (Product) obj;
		switch (i) {
			case 0:
				return ProductActivity.editProductOnClick(str, productActivity, product);
			default:
				return ProductActivity.quickEditOnClick(str, productActivity, product);
		}
	}
}
