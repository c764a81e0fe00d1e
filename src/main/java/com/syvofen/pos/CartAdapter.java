/*
 * Shows the cart as a RecyclerView list and turns row taps into calls on three callbacks supplied
 * by the caller. The adapter holds the current item list. Each bind fills a CartViewHolder with
 * name, quantity, rupiah price, remaining stock and an optional discount, then wires the row's
 * click listeners. The holder never edits quantities or the list: plus, minus, delete and row
 * clicks only invoke onQuantityChanged, onDeleteItem or onItemClick. The display changes only when
 * the owner passes a list to updateData.
 */
package com.syvofen.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
    /**
     * Replaced wholesale by updateData and read by position on every bind; the adapter itself
     * never adds, removes or edits entries.
     */
    private List<CartItem> cartItems;
    /**
     * Receives the item and the requested new quantity, which is always one step up or down from
     * the item's current quantity.
     */
    private final Function2<CartItem, Integer, Unit> onQuantityChanged;
    private final Function1<CartItem, Unit> onDeleteItem;
    private final Function1<CartItem, Unit> onItemClick;

    public CartAdapter(List<CartItem> initialCartItems, Function2<CartItem, Integer, Unit> onQuantityChanged, Function1<CartItem, Unit> onDeleteItem, Function1<CartItem, Unit> onItemClick) {
        super();
        this.cartItems = initialCartItems;
        this.onQuantityChanged = onQuantityChanged;
        this.onDeleteItem = onDeleteItem;
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return this.cartItems.size();
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        CartItem cartItem = this.cartItems.get(position);
        // Callbacks are passed into each bind rather than kept in the holder, so a recycled holder
        // wires its listeners to the item it now shows.
        holder.bind(cartItem, this.onQuantityChanged, this.onDeleteItem, this.onItemClick);
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
        return new CartViewHolder(view);
    }

    public final void updateData(List<CartItem> newCartItems) {
        this.cartItems = newCartItems;
        // Rebinds every visible row, so all labels and listeners refresh from the new list.
        notifyDataSetChanged();
    }

    public static final class CartViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView priceText;
        private final TextView qtyText;
        private final TextView discountText;
        private final TextView btnMinus;
        private final TextView btnPlus;
        private final TextView btnDelete;
        private final TextView stockText;

        public CartViewHolder(View itemView) {
            super(itemView);
            this.nameText = itemView.findViewById(R.id.cartItemName);
            this.priceText = itemView.findViewById(R.id.cartItemPrice);
            this.qtyText = itemView.findViewById(R.id.cartItemQty);
            this.discountText = itemView.findViewById(R.id.cartItemDiscount);
            this.btnMinus = itemView.findViewById(R.id.btnMinusCart);
            this.btnPlus = itemView.findViewById(R.id.btnPlusCart);
            this.btnDelete = itemView.findViewById(R.id.btnDeleteCart);
            this.stockText = itemView.findViewById(R.id.cartItemStock);
        }

        private static final void invokeItemClick(Function1<CartItem, Unit> onItemClick, CartItem item, View it) {
            onItemClick.invoke(item);
        }

        /**
         * Static target of the row click lambda; the View argument is not used.
         */
        public static void onItemClick(Function1<CartItem, Unit> onItemClick, CartItem item, View it) {
            invokeItemClick(onItemClick, item, it);
        }

        /**
         * Sets every view and replaces every listener on each call, because a holder is reused for
         * different items as the list scrolls.
         */
        public final void bind(CartItem item, Function2<CartItem, Integer, Unit> onQuantityChanged, Function1<CartItem, Unit> onDeleteItem, Function1<CartItem, Unit> onItemClick) {
            this.nameText.setText(item.getProduct().getName());
            this.qtyText.setText(String.valueOf(item.getQuantity()));
            // Indonesian currency format with no decimal digits; a new formatter is built on every
            // bind.
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            format.setMaximumFractionDigits(0);
            double activePrice = item.getActivePrice();
            String formattedPrice = format.format(activePrice);
            // Inserts a space after the symbol, so a result such as Rp15.000 becomes Rp 15.000.
            String priceLabel = StringsKt.replace(formattedPrice, "Rp", "Rp ", false);
            this.priceText.setText(priceLabel);
            // Stock left after this cart line: stock 10 with quantity 3 shows Sisa: 7 in green,
            // and quantity 10 gives 0 in red. A quantity above stock gives a negative value, also
            // red.
            int sisaStok = item.getProduct().getStock() - item.getQuantity();
            this.stockText.setText("Sisa: " + sisaStok);
            if (sisaStok <= 0) {
                this.stockText.setTextColor(Color.parseColor("#E74C3C"));
            } else {
                this.stockText.setTextColor(Color.parseColor("#2ECC71"));
            }
            if (item.getManualDiscount() > 0.0d) {
                // The hidden label is GONE, so it takes no space in the row.
                this.discountText.setVisibility(View.VISIBLE);
                // The manual discount is per unit, so it is multiplied by quantity: 2000 off with
                // quantity 3 shows a 6000 discount.
                String formatDiscount = format.format(item.getManualDiscount() * item.getQuantity());
                String cleanDiscount = StringsKt.replace(formatDiscount, "Rp", "Rp ", false);
                this.discountText.setText("Diskon: -" + cleanDiscount);
            } else {
                this.discountText.setVisibility(View.GONE);
            }
            // setOnClickListener replaces any earlier listener, so a reused holder never keeps a
            // listener for the item it showed before.
            this.itemView.setOnClickListener(v -> onItemClick(onItemClick, item, v));
            this.btnMinus.setOnClickListener(v -> onMinusClick(item, onQuantityChanged, onDeleteItem, v));
            this.btnPlus.setOnClickListener(v -> onPlusClick(item, onQuantityChanged, this, v));
            this.btnDelete.setOnClickListener(v -> onDeleteClick(onDeleteItem, item, v));
        }

        private static final void invokeDeleteClick(Function1<CartItem, Unit> onDeleteItem, CartItem item, View it) {
            onDeleteItem.invoke(item);
        }

        public static void onDeleteClick(Function1<CartItem, Unit> onDeleteItem, CartItem item, View it) {
            invokeDeleteClick(onDeleteItem, item, it);
        }

        private static final void increaseQuantity(CartItem item, Function2<CartItem, Integer, Unit> onQuantityChanged, CartViewHolder holder, View it) {
            // Quantity never goes above product stock through this button. At the limit a short
            // toast shows the maximum instead.
            if (item.getQuantity() < item.getProduct().getStock()) {
                // With stock 5, quantity 4 asks for 5; at quantity 5 only the toast appears,
                // reporting Maks: 5, and no callback runs.
                onQuantityChanged.invoke(item, item.getQuantity() + 1);
            } else {
                Toast.makeText(holder.itemView.getContext(), "Stok tidak mencukupi (Maks: " + item.getProduct().getStock() + ")", Toast.LENGTH_SHORT).show();
            }
        }

        public static void onPlusClick(CartItem item, Function2<CartItem, Integer, Unit> onQuantityChanged, CartViewHolder holder, View it) {
            increaseQuantity(item, onQuantityChanged, holder, it);
        }

        // Removes the item instead of going below a quantity of one
        private static final void decreaseQuantity(CartItem item, Function2<CartItem, Integer, Unit> onQuantityChanged, Function1<CartItem, Unit> onDeleteItem, View it) {
            // Quantity 2 asks for 1; at quantity 1 the delete callback runs instead, so 0 is never
            // requested.
            if (item.getQuantity() > 1) {
                onQuantityChanged.invoke(item, item.getQuantity() - 1);
            } else {
                onDeleteItem.invoke(item);
            }
        }

        public static void onMinusClick(CartItem item, Function2<CartItem, Integer, Unit> onQuantityChanged, Function1<CartItem, Unit> onDeleteItem, View it) {
            decreaseQuantity(item, onQuantityChanged, onDeleteItem, it);
        }
    }
}
