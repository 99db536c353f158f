/*
 * Feeds UIGateway rows, each drawn by a GatewayView, to an AnimatedListView. The adapter keeps its
 * own copy of the list. Every add, remove and move is passed to the superclass first and then
 * applied to that copy at the same positions, so the two stay in step. setGateways replaces the
 * copy and resets the superclass id list to the new size.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ui.model.UIGateway;

import java.util.ArrayList;

import logi.AnimatedListAdapter;
import logi.AnimatedListView;
import logi.GatewayView;

public class GatewayAdapter extends AnimatedListAdapter<UIGateway> implements  GatewayView.IGatewayViewQuery {
    private static final String TAG = "InstructionAdapter";
    private Context ctx;
    /**
     * Private copy made in the constructor and in setGateways, so later changes to the caller's
     * list do not reach the adapter; after construction it is never null.
     */
    private ArrayList<UIGateway> gateways;
    private GatewayView.IGatewayViewListener listener;
    private LayoutInflater inflater;
    private AnimatedListView listView;

    public GatewayAdapter(Context ctx, AnimatedListView listView, ArrayList<UIGateway> gateways,
                          GatewayView.IGatewayViewListener listener) {
        // The id list is sized from the incoming list before the copy exists, using 0 for a null
        // list so that it matches the empty copy made below.
        super.initilizeIdList(gateways == null ? 0 : gateways.size());
        this.listView = listView;
        if (gateways == null) {
            this.gateways = new ArrayList<>();
        } else {
            this.gateways = new ArrayList<>(gateways);
        }
        this.ctx = ctx;
        this.listener = listener;
        this.inflater = LayoutInflater.from(this.ctx);
    }

    /**
     * Returns the live internal list; changing it directly bypasses the superclass bookkeeping
     * that add, remove and move keep in step.
     */
    public ArrayList<UIGateway> getGateways() {
        return gateways;
    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public UIGateway getItem(int pos) {
        return gateways.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, so it follows the row's place rather than the gateway and
        // changes when items move.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        GatewayView view = null;
        if (convertView == null) {
            view = new GatewayView(this.ctx, this.inflater, this.listener, GatewayAdapter.this);
            convertView = view;
        } else {
            // A recycled view is cast back to GatewayView; this adapter creates rows only as
            // GatewayView, in getView and getViewForItem.
            view = (GatewayView) convertView;
        }

        view.setGateway(getItem(pos));
        return convertView;
    }

    @Override
    public void add(int addPos, UIGateway item) {
        LAP.log(TAG, "add", "addPos=" + addPos + "; item.plugin=" + item.getPlugin());
        super.add(addPos, item);
        this.gateways.add(addPos, item);
    }

    @Override
    public void remove(int removePos) {
        super.remove(removePos);
        UIGateway item = this.gateways.remove(removePos);
        LAP.log(TAG, "remove", "removePos=" + removePos + "; item.plugin=" + item.getPlugin());
    }

    @Override
    public void move(int fromPos, int toPos) {
        LAP.log(TAG, "move", "fromPos=" + fromPos + "; toPos=" + toPos);
        super.move(fromPos, toPos);
        UIGateway item = this.gateways.remove(fromPos);
        this.gateways.add(toPos, item);
    }

    @Override
    public void change(int changePos, UIGateway item) {
        LAP.log(TAG, "change", "changePos=" + changePos + "; item.name=" + item);
        // Replaces the item in place without calling the superclass, because the count and
        // positions stay the same.
        this.gateways.set(changePos, item);
    }

    @Override
    public void bindItem(View view, UIGateway dataItem) {
        GatewayView instView = (GatewayView) view;
        instView.setGateway(dataItem);
    }

    @Override
    public View getViewForItem(int pos, UIGateway item) {
        return new GatewayView(this.ctx, this.inflater, this.listener, GatewayAdapter.this);
    }

    public void setGateways(ArrayList<UIGateway> gateways) {
        if (gateways == null) {
            this.gateways = new ArrayList<>();
        } else {
            this.gateways = new ArrayList<>(gateways);
        }

        super.initilizeIdList(this.gateways.size());

        notifyDataSetChanged();
    }

    @Override
    public int getCurrentPosition(UIGateway item) {
        // Answers GatewayView's position query with an equality lookup; an item not in the list
        // reports 0, the same as the first row.
        int pos = 0;
        if (this.gateways == null) {
            return pos;
        }

        int i = this.gateways.indexOf(item);
        if (i != -1) {
            pos = i;
        }

        return pos;
    }
}
