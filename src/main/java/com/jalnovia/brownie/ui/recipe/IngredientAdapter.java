/*
 * Feeds a list of ingredients to a RecyclerView, one IngredientView per row, and keeps the list
 * sorted by name, ignoring case, after each insertion. Each bound view reports commands back to
 * this adapter, and each holder answers its view's questions about its current adapter position.
 */
package com.jalnovia.brownie.ui.recipe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ui.model.UIIngredient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import logi.IngredientView;

public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientHolder> implements IngredientView.IIngredientViewListener {
    private static final String TAG = "IngredientAdapter";

    /**
     * Backing list; the constructor copies the passed list, while setIngredients adopts the passed
     * list as it is.
     */
    private ArrayList<UIIngredient> ingredients;

    private Context ctx;
    private LayoutInflater inflator;

    private IIngredientAdapterListener adapterListener = null;

    private class IngredientListCompare implements Comparator<UIIngredient> {
        @Override
        public int compare(UIIngredient lhs, UIIngredient rhs) {
            // Compares upper-cased names, so "apple" and "Apple" tie and "banana" sorts after
            // "Apple"; a null name throws NullPointerException.
            return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
        }
    }

    public IngredientAdapter(Context con, ArrayList<UIIngredient> ingredients) {
        this.ingredients = new ArrayList<UIIngredient>(ingredients);
        ctx = con;
        inflator = LayoutInflater.from(con);
    }

    public void setIngredients(ArrayList<UIIngredient> ingredients) {
        this.ingredients = ingredients;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public IngredientHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        IngredientView v = new IngredientView(ctx, inflator);
        return new IngredientHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull IngredientHolder holder, int position) {
        // The listener is set on every bind because a holder can be rebound to another position.
        holder.ingredientView.setIngredientViewListener(this);
        holder.ingredientView.setIngredient(ingredients.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    public void addItemAt(int pos, UIIngredient ingredient) {
        // Positions past the end append instead of throwing; with 3 items, pos 5 appends at index
        // 3.
        if (pos <= ingredients.size() - 1) {
            ingredients.add(pos, ingredient);
        } else {
            ingredients.add(ingredient);
        }

        // The sort decides the final place, so pos only matters until here; a full refresh follows
        // because other rows may shift.
        Collections.sort(ingredients, new IngredientListCompare());

        notifyDataSetChanged();
    }

    /**
     * pos must be in range or ArrayList.remove throws IndexOutOfBoundsException; removal keeps the
     * sorted order, so no re-sort is needed.
     */
    public void removeItemAt(int pos) {
        ingredients.remove(pos);
        notifyItemRemoved(pos);
    }

    public UIIngredient getItemAt(int pos) {
        return ingredients.get(pos);
    }

    @Override
    public void onCommand(String cmd) {
        LAP.log(TAG, "onCommand", "cmd=%s", cmd);
        if(adapterListener == null) {
        }
    }

    public void setIngredientAdapterListener(IIngredientAdapterListener l) {
        adapterListener = l;
    }

    public interface IIngredientAdapterListener {
        void onIngredientCommand(String cmd);
    }

    public class IngredientHolder extends RecyclerView.ViewHolder implements IngredientView.IIngredientViewQuery {
        public IngredientView ingredientView = null;

        public IngredientHolder(IngredientView v) {
            super(v);

            ingredientView = v;
        }

        @Override
        public int getCurrentPosition() {
            // Reports the holder's live adapter position, which can differ from the position it
            // was bound at once rows above are removed.
            return getAdapterPosition();
        }
    }
}
