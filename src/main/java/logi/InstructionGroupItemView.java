/*
 * Shows one ingredient's name in a row with a delete button; tapping the button fades the row out
 * and reports the deletion to a listener. The constructor stores colors and calls initialize,
 * which inflates the layout and looks up the child views; only after that does it style the name
 * and the delete icon. The layout is built in the constructor, so name and delete are never null
 * afterwards. A delete tells the listener about pre-delete and busy=true before the fade starts,
 * and busy=false then deleted after the fade ends.
 */
package logi;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.util.Utils;

public class InstructionGroupItemView extends RelativeLayout {
    private static final String TAG="InstructionGroupItemView";

    /**
     * Length of the fade-out in milliseconds.
     */
    private static final long DELETE_ANIM_DURATION=500;

    protected UIIngredient ingredient=null;
    protected Context ctx;
    protected BrownieTextView name;

    private ImageView delete;

    private IInstructionGroupItemViewListener listener=null;

    private View item;  // holder of the item view -- used to set background color transparent after delete animation concludes
    private View itemContainer;
    private int buttonColor;
    private int textMaskColor;
    private int fontColor;
    private int delMaskStartColor;
    private int delMaskEndColor;
    private int transparentColor;
    private int index;

    public InstructionGroupItemView(Context context, LayoutInflater inflater, int buttonColor, int fontColor,
                                    BrownieTheme.Theme theme) {
        super( context );

        this.buttonColor = buttonColor;
        this.fontColor=fontColor;

        initialize( context, inflater );
        name.setTextColor( fontColor );

        delete.setImageResource( theme.isLightTheme() ? R.drawable.instr_delete_dark : R.drawable.instr_delete );

        this.textMaskColor= ContextCompat.getColor(this.ctx, R.color.instruction_text_mask);
        delMaskStartColor=ContextCompat.getColor( this.ctx, R.color.instruction_delete_mask_start );
        delMaskEndColor=ContextCompat.getColor( this.ctx, R.color.instruction_delete_mask_end );
        transparentColor=ContextCompat.getColor( this.ctx, R.color.transparent );
    }

    protected void initialize(Context context, LayoutInflater inflater) {
        this.ctx=context;

        LayoutInflater service=inflater;
        // A caller may pass a null inflater; the system service is used as the fallback.
        if( inflater==null ) {
            service = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // With attachToRoot true, inflate returns the root, so item is this view itself rather
        // than the inflated child.
        item=service.inflate( R.layout.instruction_group_item_view, this, true );

        itemContainer=findViewById( R.id.instruction_group_container );
        name=(BrownieTextView)findViewById(R.id.instruction_group_item_view_name);
        delete=(ImageView)findViewById( R.id.instruction_group_item_view_delete );

        View delContainer = findViewById(R.id.instruction_group_item_view_delete_container);
        Paint.FontMetricsInt fmi = name.getPaint().getFontMetricsInt();
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) delContainer.getLayoutParams();
        // FontMetricsInt.top and ascent are negative, so this is the gap between the top line and
        // the ascent line, e.g. top -20 and ascent -16 give a margin of 4 px; the bottom margin
        // matches the descent.
        llp.topMargin = -fmi.top+ fmi.ascent;
        llp.bottomMargin = fmi.descent;

        // Expand the delete button touch area a bit, so if the user
        // clicks inside the container, near the button, it still works
        final View deleteParent=(View)delete.getParent();
        // Posted so the hit rect is read after layout; before layout the button's bounds are still
        // empty.
        deleteParent.post(new Runnable() {
            @Override
            public void run() {
                Rect deleteRect = new Rect();
                delete.getHitRect(deleteRect);
                // Grows the hit rect by 10 dp on every side, e.g. a 24 dp button becomes 44 dp
                // square; the rect is in the parent's coordinates, which is what a TouchDelegate
                // on that parent expects.
                int py=Utils.dpToPixels(10);
                deleteRect.top -= py;
                deleteRect.left -= py;
                deleteRect.bottom += py;
                deleteRect.right += py;
                deleteParent.setTouchDelegate(new TouchDelegate(deleteRect, delete));
            }
        });

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                animDelete();
            }
        });

    }

    public UIIngredient getIngredient() {
        return ingredient;
    }

    /**
     * The ingredient must be non-null, because its name is read at once.
     */
    public void setIngredient(UIIngredient ingredient) {
        this.ingredient = ingredient;
        name.setText( this.ingredient.getName() );
    }

    /**
     * Only passed back in onGroupItemDeleted, so the owner must keep it in step with the row's
     * position.
     */
    public void setIndex(int index) {
        this.index=index;
    }

    @Override
    public String toString() {
        // A null ingredient is printed as "ingredient=null" instead of failing.
        return ( ingredient!=null ? "ingredient="+ingredient.toString()+"; " : "ingredient=null; " ) + super.toString();
    }

    private int controlWidth;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controlWidth=w;
    }

    private void animDelete() {
        // Fade the view out, then make the item background transparent and notify the listener
        float delWidth=getResources().getDimension( R.dimen.instruction_view_delete_width );
        // Listeners hear about the delete before the animation starts, so they can block other
        // work while it runs.
        if( listener!=null ) {
            listener.onGroupItemPreDelete();
            listener.onGroupItemAnimationStateChange( true );
        }
        // The view is not removed here; it stays in the hierarchy at alpha 0.
        animate().setDuration( DELETE_ANIM_DURATION ).alpha( 0 )
                .withEndAction( new Runnable() {
                    @Override
                    public void run() {
                        // Since item is this view, this clears this row's own background.
                        item.setBackgroundColor( transparentColor );

                        if( listener!=null ) {
                            listener.onGroupItemAnimationStateChange( false );
                            // ingredient and index are read when the fade ends, so any change made
                            // during the 500 ms is what gets reported.
                            listener.onGroupItemDeleted( ingredient, index );
                        }
                    }
                } );
    }

    // Published events:
    public interface IInstructionGroupItemViewListener {
        /**
         * Called in the order onGroupItemPreDelete, state true, state false, onGroupItemDeleted
         * for each tap on delete.
         */
        void onGroupItemDeleted( UIIngredient ingredient, int affectedIndex );
        void onGroupItemPreDelete();
        void onGroupItemAnimationStateChange( boolean isBusy );
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops notifications.
     */
    public void setInstructionGroupItemViewListener(IInstructionGroupItemViewListener listener) {
        this.listener = listener;
    }
}
