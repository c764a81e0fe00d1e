/*
 * Shows products as rows in a RecyclerView, each with name, category, price, remaining stock, an
 * initials badge or photo, and an add-to-cart button. Callbacks passed to the adapter are
 * forwarded on every bind to the view holder, which wires them to the row's click listeners.
 * Remaining stock is the product's stock minus the cart quantity returned by getCartQuantity. Font
 * size, base server address and invoice-editing state come from the "qasir_prefs" shared
 * preferences, read again on each bind. updateData swaps the list and posts only the changed rows
 * through DiffUtil.
 */
package com.syvofen.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private List<Product> products;
    private final boolean isOwner;
    private final Function1<Product, Unit> onAddToCart;
    private final Function1<Product, Unit> onItemClick;
    private final Function1<Product, Unit> onQuickEditClick;
    /**
     * Maps a product id to how many units are already in the cart, so bind can show stock that is
     * still free.
     */
    private final Function1<Long, Integer> getCartQuantity;

    public ProductAdapter(
            List<Product> products,
            boolean isOwner,
            Function1<Product, Unit> onAddToCart,
            Function1<Product, Unit> onItemClick,
            Function1<Product, Unit> onQuickEditClick,
            Function1<Long, Integer> getCartQuantity
    ) {
        this.products = products;
        this.isOwner = isOwner;
        this.onAddToCart = onAddToCart;
        this.onItemClick = onItemClick;
        this.onQuickEditClick = onQuickEditClick;
        this.getCartQuantity = getCartQuantity;
        // RecyclerView holds back restoring saved scroll state until the adapter has at least one
        // item.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    // Defaults: quick edit does nothing, cart quantity is always zero.
    public ProductAdapter(
            List<Product> products,
            boolean isOwner,
            Function1<Product, Unit> onAddToCart,
            Function1<Product, Unit> onItemClick,
            Function1<Product, Unit> onQuickEditClick,
            Function1<Long, Integer> getCartQuantity,
            int defaultsMask,
            DefaultConstructorMarker marker
    ) {
        // Bit 0x10 of defaultsMask replaces onQuickEditClick with a no-op and bit 0x20 replaces
        // getCartQuantity with one returning 0; otherwise the passed values are kept.
        this(products, isOwner, onAddToCart, onItemClick,
                (defaultsMask & 0x10) != 0 ? (Function1<Product, Unit>) product -> Unit.INSTANCE : onQuickEditClick,
                (defaultsMask & 0x20) != 0 ? (Function1<Long, Integer>) id -> 0 : getCartQuantity);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        holder.bind(products.get(position), isOwner, onAddToCart, onItemClick, onQuickEditClick, getCartQuantity);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    public final void updateData(List<Product> newList) {
        List<Product> oldList = this.products;
        // The diff runs against the old list before the field is swapped, so old and new positions
        // can be matched.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Matching ids mean the same row, so an edited product is updated in place rather
                // than removed and re-added.
                return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Uses equals on Product, so a row is rebound only when a compared field differs.
                return Intrinsics.areEqual(oldList.get(oldItemPosition), newList.get(newItemPosition));
            }
        });
        // The new list is stored before dispatching so rebinds triggered by the diff read the new
        // products.
        this.products = newList;
        diff.dispatchUpdatesTo(this);
    }

    /**
     * Holds one row's views, looked up once per inflated layout and reused across binds.
     */
    public static final class ProductViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView categoryText;
        private final TextView priceText;
        private final TextView stockText;
        private final ImageButton btnAdd;
        private final TextView btnQuickEdit;
        private final FrameLayout categoryIconBg;
        private final TextView categoryLetter;
        private final ImageView ivProductImage;

        public ProductViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.productName);
            categoryText = itemView.findViewById(R.id.productCategory);
            priceText = itemView.findViewById(R.id.productPrice);
            stockText = itemView.findViewById(R.id.productStock);
            btnAdd = itemView.findViewById(R.id.btnAddToCart);
            btnQuickEdit = itemView.findViewById(R.id.btnQuickEditProduct);
            categoryIconBg = itemView.findViewById(R.id.categoryIconBg);
            categoryLetter = itemView.findViewById(R.id.categoryLetter);
            ivProductImage = itemView.findViewById(R.id.ivProductImage);
        }

        // Short press-in/press-out scale animation, then runs the action.
        private void animateClick(View view, Function0<Unit> onEnd) {
            // Scales to 94% over 70 ms, then back to 100% over 100 ms; onEnd runs only after both
            // steps, about 170 ms after the tap.
            view.animate()
                .scaleX(0.94f)
                .scaleY(0.94f)
                .setDuration(70)
                .withEndAction(() -> view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .withEndAction(() -> onEnd.invoke())
                        .start())
                .start();
        }

        /**
         * Resets every view state it touches (text size, colour, enabled, visibility, listeners),
         * so a recycled row keeps nothing from the product it showed before.
         */
        public final void bind(
                Product product,
                boolean isOwner,
                Function1<Product, Unit> onAddToCart,
                Function1<Product, Unit> onItemClick,
                Function1<Product, Unit> onQuickEditClick,
                Function1<Long, Integer> getCartQuantity
        ) {
            nameText.setText(product.getName());
            categoryText.setText(product.getCategory());

            SharedPreferences prefs = this.itemView.getContext().getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
            // A missing or unrecognised value falls through to the last branch, the middle sizes;
            // sizes are in sp.
            String fontSize = prefs.getString("font_size", "normal");
            if (Intrinsics.areEqual(fontSize, "kecil")) {
                nameText.setTextSize(12.0f); priceText.setTextSize(12.0f);
                categoryText.setTextSize(10.0f); stockText.setTextSize(10.0f);
            } else if (Intrinsics.areEqual(fontSize, "besar")) {
                nameText.setTextSize(16.0f); priceText.setTextSize(16.0f);
                categoryText.setTextSize(14.0f); stockText.setTextSize(14.0f);
            } else {
                nameText.setTextSize(14.0f); priceText.setTextSize(14.0f);
                categoryText.setTextSize(12.0f); stockText.setTextSize(12.0f);
            }

            NumberFormat fmt = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            fmt.setMaximumFractionDigits(0);
            String formatted = fmt.format((double) product.getSellPrice());
            // Inserts a space after each case-sensitive "Rp" in the formatted price; fractional
            // digits are dropped by the formatter.
            priceText.setText(StringsKt.replace(formatted, "Rp", "Rp ", false));

            int inCart = getCartQuantity.invoke(product.getId());
            // For example stock 5 with 3 in the cart gives 2 and the low-stock branch; stock 4
            // with 4 in the cart gives 0.
            int liveStock = product.getStock() - inCart;
            // Any stored invoice number counts as editing mode.
            boolean isEditing = prefs.getString("editing_invoice_number", null) != null;

            // Zero or negative remaining stock lands here; the add button is disabled unless an
            // invoice is being edited.
            if (liveStock <= 0) {
                stockText.setText("Stok: Habis");
                stockText.setTextColor(Color.parseColor("#E74C3C"));
                if (isEditing) { btnAdd.setEnabled(true); btnAdd.setAlpha(1.0f); }
                else { btnAdd.setEnabled(false); btnAdd.setAlpha(0.5f); }
            } else if (liveStock <= 3) {
                stockText.setText("Stok: " + liveStock);
                stockText.setTextColor(Color.parseColor("#E67E22"));
                btnAdd.setEnabled(true); btnAdd.setAlpha(1.0f);
            } else {
                stockText.setText("Stok: " + liveStock);
                stockText.setTextColor(Color.parseColor("#2ECC71"));
                btnAdd.setEnabled(true); btnAdd.setAlpha(1.0f);
            }

            String imgPath = product.getImage();
            if (imgPath != null && !StringsKt.isBlank(imgPath)) {
                String imgUrl;
                // Paths starting with "http" are used as-is; the check is case-sensitive.
                if (StringsKt.startsWith(imgPath, "http", false)) {
                    imgUrl = imgPath;
                } else {
                    String baseUrl = prefs.getString("server_url", "https://pos-backend.example/");
                    if (baseUrl == null) baseUrl = "https://pos-backend.example/";
                    // Ensures exactly one slash at the join: with the leading slashes trimmed
                    // below, a path "/img/a.jpg" is appended as "img/a.jpg".
                    if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";
                    imgUrl = baseUrl + StringsKt.trimStart(imgPath, '/');
                }
                // The badge is shown first and the photo hidden until loadImage reports back, so a
                // reused row never briefly shows the previous product's photo.
                categoryIconBg.setVisibility(View.VISIBLE); ivProductImage.setVisibility(View.GONE);
                // Show the photo once it loads, otherwise keep the initials badge.
                ImageLoader.INSTANCE.loadImage(imgUrl, ivProductImage, loaded -> {
                    if (loaded) {
                        ivProductImage.setVisibility(View.VISIBLE); categoryIconBg.setVisibility(View.GONE);
                    } else {
                        ivProductImage.setVisibility(View.GONE); categoryIconBg.setVisibility(View.VISIBLE);
                    }
                    return Unit.INSTANCE;
                });
            } else {
                ivProductImage.setVisibility(View.GONE); categoryIconBg.setVisibility(View.VISIBLE);
            }

            // Splits on single spaces; empty pieces from repeated spaces are dropped next.
            List<String> parts = StringsKt.split(product.getName(), new String[]{" "}, false, 0);
            List<String> words = new ArrayList<>();
            for (String o : parts) { if (o.length() > 0) words.add(o); }

            // Two or more words give the first letters of the first two, e.g. "Salt Nic" gives
            // "SN"; one word gives its first two characters, e.g. "Coil" gives "CO"; an empty or
            // all-space name gives "P".
            String letter = words.size() >= 2
                ? ("" + StringsKt.first(words.get(0)) + StringsKt.first(words.get(1))).toUpperCase(Locale.ROOT)
                : (words.size() == 1 ? StringsKt.take(words.get(0), 2).toUpperCase(Locale.ROOT) : "P");
            categoryLetter.setText(letter);

            // Category is lowercased with Locale.ROOT, so matching does not depend on the device
            // language.
            String catKey = product.getCategory().toLowerCase(Locale.ROOT);
            Pair<String, String> categoryColors;
            // Each pair is the badge background tint first and the letter colour second;
            // categories not listed get the last pair.
            switch (catKey) {
                case "aksesoris": case "accessories": categoryColors = new Pair<>("#FEF9E7", "#D35400"); break;
                case "liquid": categoryColors = new Pair<>("#E8F8F5", "#16A085"); break;
                case "coil": case "cartridge": case "coil/cartridge": categoryColors = new Pair<>("#EBF5FB", "#2980B9"); break;
                case "device": categoryColors = new Pair<>("#F5EEF8", "#8E44AD"); break;
                default: categoryColors = new Pair<>("#F2F3F4", "#7F8C8D"); break;
            }
            String bgColor = categoryColors.getFirst(), txtColor = categoryColors.getSecond();
            categoryIconBg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bgColor)));
            categoryLetter.setTextColor(Color.parseColor(txtColor));

            // Listeners are set anew on each bind, replacing the previous ones, so a recycled row
            // acts on its current product.
            btnAdd.setVisibility(View.VISIBLE); btnQuickEdit.setVisibility(View.GONE);
            btnAdd.setOnClickListener(v -> animateClick(btnAdd, () -> {
                onAddToCart.invoke(product);
                return Unit.INSTANCE;
            }));
            itemView.setOnClickListener(v -> animateClick(itemView, () -> {
                onItemClick.invoke(product);
                return Unit.INSTANCE;
            }));
        }
    }
}
