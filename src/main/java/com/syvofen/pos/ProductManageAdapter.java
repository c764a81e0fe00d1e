/*
 * Shows products in a RecyclerView for a management screen. onCreateViewHolder inflates one row
 * layout. onBindViewHolder passes the product at that position, the adapter's read-only flag and
 * two click callbacks to ManageViewHolder.bind, which fills every view in the row. Each bind reads
 * the role and server address from the "qasir_prefs" shared preferences. Timestamps therefore
 * appear only for the owner and superlayy roles, and relative image paths resolve against the
 * stored server address. updateData replaces the whole list and redraws every row.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// ==========================================
// ADAPTER MANAJEMEN PRODUK
// ==========================================
public final class ProductManageAdapter extends RecyclerView.Adapter<ProductManageAdapter.ManageViewHolder> {
    /**
     * Replaced only by updateData. getItemCount and onBindViewHolder read it directly, so its size
     * must not change without a notify call.
     */
    private List<Product> products;
    private final boolean isReadOnly;
    /**
     * Invoked with the row's product when the whole row is tapped. The quick-edit callback below
     * fires only from the stock button, which read-only mode hides.
     */
    private final Function1<Product, Unit> onItemClick;
    private final Function1<Product, Unit> onQuickEditClick;

    public ProductManageAdapter(List<Product> products, boolean isReadOnly, @NonNull Function1<Product, Unit> onItemClick, @NonNull Function1<Product, Unit> onQuickEditClick) {
        this.products = products;
        this.isReadOnly = isReadOnly;
        this.onItemClick = onItemClick;
        this.onQuickEditClick = onQuickEditClick;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ManageViewHolder holder, int position) {
        holder.bind(products.get(position), this.isReadOnly, this.onItemClick, this.onQuickEditClick);
    }

    @NonNull
    @Override
    public ManageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_manage, parent, false);
        return new ManageViewHolder(view);
    }

    /**
     * The adapter keeps a reference to the given list. notifyDataSetChanged rebinds every visible
     * row because no per-item difference is computed.
     */
    public final void updateData(@NonNull List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views by id once per inflated layout, so bind only sets values. The same
     * holder is reused for whatever position it is recycled into.
     */
    public static final class ManageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivProductImage;
        private final TextView barcodeText;
        private final TextView categoryLetter;
        private final FrameLayout categoryIconBg;
        private final TextView nameText;
        private final TextView sellPriceText;
        private final TextView stockText;
        private final TextView btnQuickEditStock;
        private final TextView timestampText;

        public ManageViewHolder(@NonNull View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.manageProductName);

            this.barcodeText = itemView.findViewById(R.id.manageProductBarcode);

            this.timestampText = itemView.findViewById(R.id.manageProductTimestamp);

            this.sellPriceText = itemView.findViewById(R.id.manageProductSellPrice);

            this.stockText = itemView.findViewById(R.id.manageProductStock);

            this.categoryIconBg = itemView.findViewById(R.id.manageCategoryIconBg);

            this.categoryLetter = itemView.findViewById(R.id.manageCategoryLetter);

            this.ivProductImage = itemView.findViewById(R.id.manageProductImage);

            this.btnQuickEditStock = itemView.findViewById(R.id.btnQuickEditStock);
        }

        /**
         * Receives the image loader's result. True shows the picture and hides the letter badge;
         * false restores the badge. It returns Unit so it can be the body of a Kotlin Function1
         * lambda.
         */
        private static final Unit updateImageVisibility(ManageViewHolder manageViewHolder, boolean imageLoaded) {
            if (imageLoaded) {
                manageViewHolder.ivProductImage.setVisibility(View.VISIBLE);
                manageViewHolder.categoryIconBg.setVisibility(View.GONE);
            } else {
                manageViewHolder.categoryIconBg.setVisibility(View.VISIBLE);
                manageViewHolder.ivProductImage.setVisibility(View.GONE);
            }
            return Unit.INSTANCE;
        }
        /**
         * Both click helpers forward the product captured at bind time, so a recycled row reports
         * the product it was last bound to.
         */
        private static final void onRowClick(Function1<Product, Unit> itemClickListener, Product product, View view) {
            itemClickListener.invoke(product);
        }
        private static final void onQuickEditStockClick(Function1<Product, Unit> onQuickEditClick, Product product, View view) {
            onQuickEditClick.invoke(product);
        }
        /**
         * Helper: format timestamp ke tampilan "dd/MM/yy HH:mm"
         */
        private String formatTimestamp(@Nullable String raw) {
            // Returns null for null, blank, or the literal text "null", and bind treats null as no
            // date. Otherwise it tries the three input patterns in order and reformats the first
            // one that parses into dd/MM/yy HH:mm. A date-only value shows 00:00 as its time. Text
            // that no pattern accepts is returned unchanged.
            if (raw == null || StringsKt.isBlank(raw) || Intrinsics.areEqual(raw, "null")) return null;
            try {
                List<java.text.SimpleDateFormat> formatters = CollectionsKt.listOf(
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                        new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                );
                java.text.DateFormat out = new java.text.SimpleDateFormat("dd/MM/yy HH:mm", new Locale("id", "ID"));
                java.util.Date parsed = null;
                for (java.text.DateFormat inputFormat : formatters) {
                    // SimpleDateFormat.parse accepts a matching prefix and ignores trailing text,
                    // so order matters. Input with a T separator fails the space pattern at the
                    // separator and falls through to the second pattern. The date-only pattern
                    // comes last because it would also accept either full form.
                    try { parsed = inputFormat.parse(raw); if (parsed != null) break; } catch (Exception ignored) {}
                }
                return parsed != null ? out.format(parsed) : raw;
            } catch (Exception ignored) {
                return raw;
            }
        }

        public final void bind(@NonNull Product product, boolean isReadOnly, @NonNull Function1<Product, Unit> onItemClick, @NonNull Function1<Product, Unit> onQuickEditClick) {
            this.nameText.setText(product.getName());

            String barcode = product.getBarcode();
            this.barcodeText.setText((barcode == null || StringsKt.isBlank(barcode)) ? "Barcode: -" : "Barcode: " + product.getBarcode());

            // === Tanggal diubah/dibuat — hanya untuk role owner dan superlayy ===
            SharedPreferences prefs = this.itemView.getContext().getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
            // A missing role defaults to operator, which hides timestamps. The role comparison
            // ignores case.
            String role = prefs.getString("role", "operator");
            if (role == null) role = "operator";
            boolean isOwnerOrSuper = role.equalsIgnoreCase("owner") || role.equalsIgnoreCase("superlayy");
            if (isOwnerOrSuper) {
                // Coba updated_at dulu, fallback ke created_at
                String dateRaw = formatTimestamp(product.getUpdatedAt());
                String dateLabelPrefix = "Diubah: ";
                if (dateRaw == null) {
                    dateRaw = formatTimestamp(product.getCreatedAt());
                    dateLabelPrefix = "Dibuat: ";
                }
                if (dateRaw != null) {
                    timestampText.setText(dateLabelPrefix + dateRaw);
                    timestampText.setVisibility(View.VISIBLE);
                } else {
                    timestampText.setVisibility(View.GONE);
                }
            } else {
                // Role lain: sembunyikan tanggal
                timestampText.setVisibility(View.GONE);
            }

            // Uses the Indonesian currency format with fraction digits capped at zero, so the
            // price shows as a whole amount. A space is then inserted after the Rp symbol.
            java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            format.setMaximumFractionDigits(0);
            String formattedPrice = format.format(product.getSellPrice());
            this.sellPriceText.setText(StringsKt.replace(formattedPrice, "Rp", "Rp ", false));
            // Stock falls into three bands, each with its own colour. Zero or less shows the
            // sold-out text, 1 to 3 is low stock, and 4 or more is normal. For example, stock 3
            // takes the middle branch.
            if (product.getStock() <= 0) {
                this.stockText.setText("Habis");
                this.stockText.setTextColor(Color.parseColor("#E74C3C"));
            } else if (product.getStock() <= 3) {
                this.stockText.setText("Stok: " + product.getStock());
                this.stockText.setTextColor(Color.parseColor("#E67E22"));
            } else {
                this.stockText.setText("Stok: " + product.getStock());
                this.stockText.setTextColor(Color.parseColor("#2ECC71"));
            }
            // The badge letter is the name's first character upper-cased in the root locale, or P
            // when the name is empty.
            String nameInitial = "P";
            if (product.getName().length() > 0) {
                nameInitial = String.valueOf(StringsKt.first(product.getName()));
                nameInitial = nameInitial.toUpperCase(Locale.ROOT);
            }
            this.categoryLetter.setText(nameInitial);

            // The category is lower-cased first, so matching ignores case. Each pair holds the
            // badge background tint, then the letter colour. Unknown categories get the default
            // pair.
            String category = product.getCategory().toLowerCase(Locale.ROOT);
            Pair<String, String> colors = switch (category) {
                case "liquid"             -> new Pair<>("#E8F8F5", "#16A085");
                case "coil", "coil/cartridge", "cartridge" -> new Pair<>("#EBF5FB", "#2980B9");
                case "aksesoris", "accessories" -> new Pair<>("#FEF9E7", "#D35400");
                case "device"             -> new Pair<>("#F5EEF8", "#8E44AD");
                default                   -> new Pair<>("#F2F3F4", "#7F8C8D");
            };
            String backgroundColor = colors.getFirst();
            String textColor = colors.getSecond();
            this.categoryIconBg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(backgroundColor)));
            this.categoryLetter.setTextColor(Color.parseColor(textColor));

            // A layout without the image view skips all image handling.
            if (this.ivProductImage != null) {
                String imagePath = product.getImage();
                if (imagePath == null || StringsKt.isBlank(imagePath)) {
                    this.categoryIconBg.setVisibility(View.VISIBLE);
                    this.ivProductImage.setVisibility(View.GONE);
                } else {
                    // Construct full image URL
                    String imageUrl;
                    // Values starting with lower-case http are used as they are. Other paths are
                    // joined to the stored server_url, or to a built-in default, with exactly one
                    // slash between them. For example, "/img/a.jpg" on base ".../pos" gives
                    // ".../pos/img/a.jpg".
                    if (StringsKt.startsWith(imagePath, "http", false)) {
                        imageUrl = imagePath;
                    } else {
                        String baseUrl = prefs.getString("server_url", "https://pos-server.example/");
                        if (baseUrl == null) baseUrl = "https://pos-server.example/";
                        if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";
                        imageUrl = baseUrl + StringsKt.trimStart(imagePath, '/');
                    }

                    // Ikon kategori tampil sampai gambar berhasil dimuat
                    this.categoryIconBg.setVisibility(View.VISIBLE);
                    // Resetting both views here also clears a picture left from the row's previous
                    // product before the new load reports back.
                    this.ivProductImage.setVisibility(View.GONE);

                    // The loader reports a boolean, and updateImageVisibility turns it into the
                    // final choice between picture and badge.
                    ImageLoader.INSTANCE.loadImage(imageUrl, this.ivProductImage, imageLoaded -> updateImageVisibility(this, imageLoaded));
                }
            }
            // The listener is set again on every bind, so the lambda always captures the product
            // currently shown.
            this.itemView.setOnClickListener(view -> onRowClick(onItemClick, product, view));

            // Tombol Quick Edit Stok
            if (isReadOnly) {
                // Mode baca saja: sembunyikan tombol
                this.btnQuickEditStock.setVisibility(View.GONE);
            } else {
                // Tampilkan dan aktifkan tombol
                this.btnQuickEditStock.setVisibility(View.VISIBLE);
                // The listener is set only in the editable branch. In read-only mode the button is
                // hidden, so it cannot be tapped.
                this.btnQuickEditStock.setOnClickListener(view -> onQuickEditStockClick(onQuickEditClick, product, view));
            }
        }
    }
}
