package logi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.UIIngredient;

/**
 * Ingredient View
 * <p>
 * This renders an Ingredient View based on whether this is an Ingredient View or a Command View
 */
public class IngredientView extends BaseView {

    private static final String TAG = IngredientView.class.getSimpleName();

    protected BrownieTextView name;
    private IIngredientViewQuery query = null;
    protected RelativeLayout root;
    protected UIIngredient ingredient = null;
    protected IIngredientViewListener delegate = null;
    LayoutInflater inflater = null;
    protected Context ctx;
    boolean isCommandView;

    protected ImageView image;
    protected String cmd;

    /**
     * Inflates the Ingredient layout
     */
    protected void initialize(Context context) {
        this.ctx = context;

        // The four-argument constructor sets the inflater first; it is also kept for switchView,
        // which inflates again.
        if (null == inflater) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        inflater.inflate(R.layout.ingredient_view, this, true);
        name = (BrownieTextView) findViewById(R.id.ingredient_view_name);
        root = (RelativeLayout) findViewById(R.id.ingredient_view_root);

        // Every view starts in ingredient mode with name bound and image null.
        isCommandView = false;
    }

    public IngredientView(Context context) {
        super(context);
        initialize(context);
    }

    public IngredientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public IngredientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public IngredientView(Context context, LayoutInflater inflater) {
        super(context);
        this.inflater = inflater;
        initialize(context);
    }

    /**
     * Provides the IngredientViewListener
     */
    public void setIngredientViewListener(IIngredientViewListener lstner) {
        delegate = lstner;
    }


    public void setTextColor(int color) {
        name.setTextColor(color);
    }

    /* ***************
     * COMMAND LOGIC *
     * ***************
     */

    /**
     * COMMANDS
     */
    private void onCommandClick() {
        // Without a delegate, command taps are ignored.
        if (null == delegate) {
            return;
        }
        delegate.onCommand(cmd);
    }

    public boolean isCommandView() {
        return isCommandView;
    }

    /**
     * SWITCH LOGIC
     * Init the View -
     *
     * <showCommand>
     * true - Command View
     * false - Ingredient View
     */
    protected void switchView(boolean showCommand) {
        // The previous layout is removed first, so only one of the two layouts is ever attached.
        this.removeAllViews();
        if (showCommand) {
            inflater.inflate(R.layout.ingredient_command_view, this, true);
            image = (ImageView) this.findViewById(R.id.ingredient_command_view_image);
            root = (RelativeLayout) this.findViewById(R.id.ingredient_command_view_root);
            // In command mode name is null, so setTextColor and getNameGlobalRect need ingredient
            // mode.
            name = null;

            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommandClick();
                }
            });
        } else {
            inflater.inflate(R.layout.ingredient_view, this, true);
            name = (BrownieTextView) findViewById(R.id.ingredient_view_name);
            root = (RelativeLayout) findViewById(R.id.ingredient_view_root);
            // In ingredient mode image is null, so setCommand has to switch modes before it sets
            // the image.
            image = null;
        }
        isCommandView = showCommand;
    }

    public void setIngredient(UIIngredient ingredient, IIngredientViewQuery query) {
        this.ingredient = ingredient;

        // The query is set even when it is null, which makes getPosition return 0.
        setIngredientQuery(query);

        // If existing View is in Command Mode, reset to Ingredient Mode
        if (isCommandView) {
            // A recycled view may still be in command mode, where name is null, so the mode is
            // reset first.
            switchView(false);
        }


        // A null ingredient shows empty text and does not leave the previous name on screen.
        if (this.ingredient == null) {
            name.setText("");
        } else {
            name.setText(ingredient.getName());
        }
    }

    public UIIngredient getIngredient() {
        return (this.ingredient);
    }

    /**
     * Switches to the Command View and binds the given command
     *
     * @param commandName - name of the Command
     * @param drawable    - Drawable resource with the control image
     */
    public void setCommand(String commandName, int drawable) {

        // If existing View is in Ingredient Mode, reset to Command Mode
        if (!isCommandView) {
            // switchView(true) re-inflates and binds image, which is needed before
            // setImageResource.
            switchView(true);
        }

        this.cmd = commandName;
        image.setImageResource(drawable);
    }

    /**
     * Returns the Current Position, or 0 when no query is set
     */
    public int getPosition() {
        // Returns 0 when no query is set.
        if (query != null) {
            return query.getCurrentPosition();
        }

        return 0;
    }

    /**
     * Gets the name view's global visible rectangle
     */
    public Rect getNameGlobalRect() {
        Rect rect = new Rect();
        name.getGlobalVisibleRect(rect);
        return rect;
    }

    /* *************
     * QUERY LOGIC
     * *************
     */
    public void setIngredientQuery(IIngredientViewQuery query) {
        this.query = query;
    }

    /* *********
     * EVENTS  *
     * *********
     */
    public interface IIngredientViewQuery {

        /**
         * Returns an int value containing the current Position of the Adapter's Ingredient listing
         */
        int getCurrentPosition();
    }

    public interface IIngredientViewListener {
        void onCommand(String command);

    }
}
