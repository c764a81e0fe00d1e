/*
 * Builds and maintains a MaterialButton's background. The background is a RippleDrawable wrapped
 * around an InsetDrawable, which holds a two-layer LayerDrawable (surface stroke layer, then
 * tinted background); a separate mask shape clips the ripple. updateBackground creates the whole
 * stack from the stored fields and installs it on the button. updateShapeAppearance and
 * updateStroke later push changed values into the existing layers found through getShapeDrawable,
 * and they skip those layers while no ripple exists. setVerticalInsets rebuilds the stack unless
 * the background was overwritten, then shifts padding by the inset change.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

public final class MaterialButtonHelper {

    public final MaterialButton button;

    /**
     * Copied into the background shape drawable when updateBackground builds it, only if non-null.
     */
    public ActionDispatcher actionDispatcher;

    /**
     * Applied to the background layer only when non-null; otherwise that drawable keeps its
     * default tint mode.
     */
    public PorterDuff.Mode tintMode;

    public ColorStateList backgroundTint;

    /**
     * Passed through ColorStateListUtils.toRippleColor before it becomes the ripple's color.
     */
    public ColorStateList rippleColor;

    public ColorStateList strokeColor;

    /**
     * Used as the stroke width of both the background layer and the surface layer.
     */
    public int strokeWidth;

    /**
     * The four insets go to the InsetDrawable, so the drawn shape sits inside the view bounds by
     * these amounts.
     */
    public int insetLeft;

    public int insetBottom;

    public int insetRight;

    public int radius;

    public int insetTop;

    /**
     * Applied to the background layer after each rebuild.
     */
    public int elevation;

    /**
     * When non-null it is applied on top of shapeModel in every layer; when null,
     * updateShapeAppearance falls back to setting shapeModel alone.
     */
    public ShapeAppearance shapeAppearance;

    public ShapeModel shapeModel;

    public RippleDrawable ripple;

    public ShapeStroke shapeStroke;

    /**
     * The ripple's mask, filled opaque white so the ripple is clipped to the button shape; it is
     * replaced on every rebuild.
     */
    public MaterialShapeDrawable maskDrawable;

    /**
     * When true, the surface layer's stroke takes the resolved theme color; when false, it uses 0,
     * which is fully transparent.
     */
    public boolean surfaceStroke = false;

    /**
     * Once true, setVerticalInsets stores the new insets but no longer rebuilds, so a background
     * set elsewhere is not replaced.
     */
    public boolean backgroundOverwritten = false;

    public boolean radiusSet = false;

    public boolean checkable;

    public boolean toggleOnClick = true;

    public MaterialButtonHelper(MaterialButton materialButton, ShapeModel shapeModel) {
        this.button = materialButton;
        this.shapeModel = shapeModel;
    }

    // Layer 0 is the surface stroke layer, layer 1 the background.
    public final MaterialShapeDrawable getShapeDrawable(boolean surface) {
        RippleDrawable rippleDrawable = this.ripple;
        // Returns null until updateBackground has installed a ripple. Ripple layer 0 is the
        // InsetDrawable built there, so these casts hold only for backgrounds this class built.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 0) {
            LayerDrawable layerDrawable = (LayerDrawable) ((InsetDrawable) this.ripple.getDrawable(0)).getDrawable();
            return (MaterialShapeDrawable) layerDrawable.getDrawable(!surface ? 1 : 0);
        }
        return null;
    }

    public final void setVerticalInsets(int top, int bottom) {
        MaterialButton materialButton = this.button;
        // Padding and the old insets are captured before anything changes, so the delta is taken
        // against the previous values.
        int paddingStart = materialButton.getPaddingStart();
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = materialButton.getPaddingEnd();
        int paddingBottom = materialButton.getPaddingBottom();
        int oldTop = this.insetTop;
        int oldBottom = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;
        if (!this.backgroundOverwritten) {
            updateBackground();
        }
        // Padding moves by the inset change. For example, with padding top 12, old inset 6 and new
        // inset 10, padding top becomes 12 + 10 - 6 = 16.
        materialButton.setPaddingRelative(paddingStart, paddingTop + top - oldTop, paddingEnd, paddingBottom + bottom - oldBottom);
    }

    /**
     * Builds three shape drawables from the same model: the tinted background, a transparent
     * surface layer that carries only a stroke, and the ripple mask. Each call creates new
     * drawables and replaces the ripple, so references obtained earlier from getShapeDrawable no
     * longer belong to the installed background.
     */
    public final void updateBackground() {
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(this.shapeModel);
        ShapeAppearance shapeAppearance = this.shapeAppearance;
        if (shapeAppearance != null) {
            materialShapeDrawable.setShapeAppearance(shapeAppearance);
        }
        ShapeStroke shapeStroke = this.shapeStroke;
        if (shapeStroke != null) {
            materialShapeDrawable.setShapeStroke(shapeStroke);
        }
        ActionDispatcher actionDispatcher = this.actionDispatcher;
        if (actionDispatcher != null) {
            materialShapeDrawable.actionDispatcher = actionDispatcher;
        }
        MaterialButton materialButton = this.button;
        materialShapeDrawable.setupWithContext(materialButton.getContext());
        materialShapeDrawable.setTintList(this.backgroundTint);
        PorterDuff.Mode mode = this.tintMode;
        if (mode != null) {
            materialShapeDrawable.setTintMode(mode);
        }
        float f = this.strokeWidth;
        ColorStateList colorStateList = this.strokeColor;
        // The width is written straight into the shape state and invalidateSelf redraws. The color
        // is replaced only when the reference differs, and onStateChange then re-resolves it for
        // the drawable's current state.
        materialShapeDrawable.shapeState.strokeWidth = f;
        materialShapeDrawable.invalidateSelf();
        MaterialShapeState materialShapeState = materialShapeDrawable.shapeState;
        if (materialShapeState.strokeColor != colorStateList) {
            materialShapeState.strokeColor = colorStateList;
            materialShapeDrawable.onStateChange(materialShapeDrawable.getState());
        }
        MaterialShapeDrawable materialShapeDrawable2 = new MaterialShapeDrawable(this.shapeModel);
        ShapeAppearance shapeAppearance2 = this.shapeAppearance;
        if (shapeAppearance2 != null) {
            materialShapeDrawable2.setShapeAppearance(shapeAppearance2);
        }
        ShapeStroke shapeStroke2 = this.shapeStroke;
        if (shapeStroke2 != null) {
            materialShapeDrawable2.setShapeStroke(shapeStroke2);
        }
        // A fill of 0 is transparent, so this layer contributes only its stroke.
        materialShapeDrawable2.setTint(0);
        float f2 = this.strokeWidth;
        // 2130903339 is a theme color attribute
        int surfaceColor = this.surfaceStroke ? ThemeUtils.resolveColor(materialButton, 2130903339) : 0;
        materialShapeDrawable2.shapeState.strokeWidth = f2;
        materialShapeDrawable2.invalidateSelf();
        ColorStateList valueOf = ColorStateList.valueOf(surfaceColor);
        MaterialShapeState materialShapeState2 = materialShapeDrawable2.shapeState;
        if (materialShapeState2.strokeColor != valueOf) {
            materialShapeState2.strokeColor = valueOf;
            materialShapeDrawable2.onStateChange(materialShapeDrawable2.getState());
        }
        MaterialShapeDrawable materialShapeDrawable3 = new MaterialShapeDrawable(this.shapeModel);
        this.maskDrawable = materialShapeDrawable3;
        ShapeAppearance shapeAppearance3 = this.shapeAppearance;
        if (shapeAppearance3 != null) {
            materialShapeDrawable3.setShapeAppearance(shapeAppearance3);
        }
        ShapeStroke shapeStroke3 = this.shapeStroke;
        if (shapeStroke3 != null) {
            this.maskDrawable.setShapeStroke(shapeStroke3);
        }
        this.maskDrawable.setTint(-1);
        ColorStateList rippleColors = ColorStateListUtils.toRippleColor(this.rippleColor);
        // LayerDrawable draws index 0 first, so the surface stroke layer sits beneath the
        // background layer.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{materialShapeDrawable2, materialShapeDrawable});
        int left = this.insetLeft;
        int top = this.insetTop;
        int right = this.insetRight;
        int bottom = this.insetBottom;
        InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, left, top, right, bottom);
        MaterialShapeDrawable mask = this.maskDrawable;
        // The inset layer stack is the ripple's content, and the mask limits the ripple to the
        // shape.
        this.ripple = new RippleDrawable(rippleColors, insetDrawable, mask);
        materialButton.setInternalBackground(this.ripple);
        // Elevation and the button's current drawable state are applied after installation, so a
        // rebuilt background immediately reflects, for example, a pressed or disabled state.
        MaterialShapeDrawable background = getShapeDrawable(false);
        if (background != null) {
            background.applyElevation(this.elevation);
            background.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Pushes shape changes into the existing layers without rebuilding. Before updateBackground
     * has run, no layers or mask are found and nothing changes.
     */
    public final void updateShapeAppearance() {
        MaterialShapeDrawable background = getShapeDrawable(false);
        if (background != null) {
            ShapeAppearance shapeAppearance = this.shapeAppearance;
            if (shapeAppearance != null) {
                background.setShapeAppearance(shapeAppearance);
            } else {
                background.setShapeAppearanceModel(this.shapeModel);
            }
            ShapeStroke shapeStroke = this.shapeStroke;
            if (shapeStroke != null) {
                background.setShapeStroke(shapeStroke);
            }
        }
        MaterialShapeDrawable surface = getShapeDrawable(true);
        if (surface != null) {
            ShapeAppearance shapeAppearance = this.shapeAppearance;
            if (shapeAppearance != null) {
                surface.setShapeAppearance(shapeAppearance);
            } else {
                surface.setShapeAppearanceModel(this.shapeModel);
            }
            ShapeStroke shapeStroke = this.shapeStroke;
            if (shapeStroke != null) {
                surface.setShapeStroke(shapeStroke);
            }
        }
        RippleDrawable rippleDrawable = this.ripple;
        ShapeModelTarget maskTarget;
        // With more than two ripple layers the mask is read from index 2, otherwise from index 1.
        // With fewer than two layers, or no ripple, no mask is updated.
        if (rippleDrawable != null && rippleDrawable.getNumberOfLayers() > 1) {
            int numberOfLayers = this.ripple.getNumberOfLayers();
            RippleDrawable currentRipple = this.ripple;
            if (numberOfLayers > 2) {
                maskTarget = (ShapeModelTarget) currentRipple.getDrawable(2);
            } else {
                maskTarget = (ShapeModelTarget) currentRipple.getDrawable(1);
            }
        } else {
            maskTarget = null;
        }
        if (maskTarget != null) {
            // The mask always receives shapeModel; only a MaterialShapeDrawable mask also receives
            // the appearance and stroke overrides.
            maskTarget.setShapeAppearanceModel(this.shapeModel);
            if (maskTarget instanceof MaterialShapeDrawable) {
                MaterialShapeDrawable maskShape = (MaterialShapeDrawable) maskTarget;
                ShapeAppearance shapeAppearance = this.shapeAppearance;
                if (shapeAppearance != null) {
                    maskShape.setShapeAppearance(shapeAppearance);
                }
                ShapeStroke shapeStroke = this.shapeStroke;
                if (shapeStroke != null) {
                    maskShape.setShapeStroke(shapeStroke);
                }
            }
        }
    }

    /**
     * Re-applies stroke width and colors to the existing layers. The surface layer is updated only
     * when the background layer was also found.
     */
    public final void updateStroke() {
        MaterialShapeDrawable background = getShapeDrawable(false);
        MaterialShapeDrawable surface = getShapeDrawable(true);
        if (background != null) {
            float f = this.strokeWidth;
            ColorStateList colorStateList = this.strokeColor;
            background.shapeState.strokeWidth = f;
            background.invalidateSelf();
            MaterialShapeState materialShapeState = background.shapeState;
            if (materialShapeState.strokeColor != colorStateList) {
                materialShapeState.strokeColor = colorStateList;
                background.onStateChange(background.getState());
            }
            if (surface != null) {
                float f2 = this.strokeWidth;
                // Same theme color attribute that updateBackground resolves for the surface
                // stroke.
                int surfaceColor = this.surfaceStroke ? ThemeUtils.resolveColor(this.button, 2130903339) : 0;
                surface.shapeState.strokeWidth = f2;
                surface.invalidateSelf();
                ColorStateList valueOf = ColorStateList.valueOf(surfaceColor);
                MaterialShapeState materialShapeState2 = surface.shapeState;
                if (materialShapeState2.strokeColor != valueOf) {
                    materialShapeState2.strokeColor = valueOf;
                    surface.onStateChange(surface.getState());
                }
            }
        }
    }
}
