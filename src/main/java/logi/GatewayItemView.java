/*
 * Shows one child entry of a gateway as a name label with a delete icon, inflating its layout into
 * itself when constructed. setGatewayItem stores an id, name and type and puts the name on the
 * label. A tap on the delete icon logs the event and passes the three stored values to the
 * IGatewayItemViewListener given to the four-argument constructor. Views built through the other
 * constructors have no listener, so their delete taps only log.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;

/**
 * Gateway Item View
 * <p/>
 * This renders a single child item of a gateway with a delete button
 */
public class GatewayItemView extends RelativeLayout {

    private static final String TAG = GatewayItemView.class.getSimpleName();

    protected String itemId;
    protected String itemName;
    protected String itemType;

    /**
     * Left null except through the four-argument constructor; initialize falls back to the system
     * inflater service when it is still null.
     */
    LayoutInflater inflater = null;
    protected Context ctx;
    protected BrownieTextView name;
    protected ImageView delete;

    IGatewayItemViewListener listener = null;

    public GatewayItemView(Context context) {
        super(context);
        initialize(context);
    }

    public GatewayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GatewayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Fields are assigned before initialize runs, so the supplied inflater, not the system
     * service, inflates the layout.
     */
    public GatewayItemView(Context context, LayoutInflater inflater, IGatewayItemViewListener listener) {
        super(context);
        this.inflater = inflater;
        this.listener = listener;
        initialize(context);
    }

    protected void initialize(Context context) {
        ctx = context;

        if (null == inflater) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        inflater.inflate(R.layout.gateway_item_view, this, true);

        name = (BrownieTextView) findViewById(R.id.gateway_item_view_name);

        delete = (ImageView) findViewById(R.id.gateway_item_view_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteItem();
            }
        });
    }

    private void onDeleteItem() {

        LAP.log(TAG, "onDeleteItem", "In");

        if (listener != null) {
            // Passes the values from the latest setGatewayItem call; before any call all three are
            // null.
            listener.onDeleteItem(itemId, itemType, itemName);
        }
    }

    public void setGatewayItem(String id, String name, String type) {
        this.itemId = id;
        this.itemName = name;
        this.itemType = type;

        this.name.setText(this.itemName);

    }

    /* *********
     * EVENTS  *
     * *********
     */
    public interface IGatewayItemViewListener {

        /**
         * Invoked when an item is deleted
         */
        void onDeleteItem(String id, String type, String name);
    }
}
