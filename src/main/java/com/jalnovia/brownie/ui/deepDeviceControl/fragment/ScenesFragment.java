/*
 * Shows the scenes of the current instruction's ingredient in a single-choice list and lets the
 * user import the chosen one. The host must call setInstructions before the view is built, because
 * onCreateView loads the scene list from DDCHelper with that instruction and takes the first entry
 * of its group as the current ingredient. Tapping a row records its position, restyles the rows,
 * enables the import button and sends a JSON state object built from the scene's definitions to
 * the config manager. The import button hands the selected scene to the host activity, obtained in
 * onAttach as IDeepDevice, and then goes back.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.model.UISceneDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logi.BrownieButton;
import logi.BrownieCheckedTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenesFragment extends BrownieFragment implements IRecipeDevice {

    private View view;
    private IDeepDevice iDeepDevice;

    private DDCHelper deepDeviceHelperClass;


    private ListView listView;
    private ScenesListAdapter scenesListAdapter;
    /**
     * Replaced in onCreateView by the list from DDCHelper, so the empty list here only matters
     * before the view exists.
     */
    List<UIScene> scenesValueList = new ArrayList<UIScene>();
    private BrownieButton importScenesButton;
    private UIScene selectedScenes;

    private String bridgeMacAddress;
    private HashMap<String, Object> colorStateValue = new HashMap<String, Object>();

    private UIInstruction currentInstructions;
    /**
     * -1 means no row has been chosen yet; getView reads it to decide which row is drawn as
     * selected.
     */
    private int isSeletedPosition = -1;
    private UIIngredient currentIngredient;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        deepDeviceHelperClass = new DDCHelper();
        this.view = inflater.inflate(R.layout.scenes_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.scenes_list_view);
        importScenesButton = (BrownieButton)this.view.findViewById(R.id.import_scenes_button);
        // Stays disabled until the first tap, so import cannot run before selectedScenes is set.
        importScenesButton.setEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
            {
                isSeletedPosition = position;
                if(!importScenesButton.isEnabled())
                {
                    importScenesButton.setBackground(getResources().getDrawable(R.drawable.white_button_background));
                    importScenesButton.setEnabled(true);
                }

                BrownieCheckedTextView checkedView = (BrownieCheckedTextView) view;
                // getCount covers every item, but only rows on screen exist as child views, so
                // indices past them return null and are skipped; rows off screen get the right
                // look later from getView through isSeletedPosition.
                for (int i = 0; i < listView.getCount(); i++)
                {
                    BrownieCheckedTextView eachView = (BrownieCheckedTextView) listView.getChildAt(i);
                    if(eachView != null) {
                        eachView.setTextColor(getResources().getColor(R.color.white));
                        Drawable mDrawable = getResources().getDrawable(R.drawable.discover_device_non_selection);
                        eachView.setCheckMarkDrawable(mDrawable);
                    }
                }

                // re-render the listview
                listView.invalidate();
                // Styling the tapped row after the reset loop leaves it as the only highlighted
                // row.
                if(checkedView != null)
                {
                    checkedView.setTextColor(getResources().getColor(R.color.lightGreen));
                    Drawable mDrawable = getResources().getDrawable(R.drawable.discover_device_selection);
                    checkedView.setCheckMarkDrawable(mDrawable);
                }
                selectedScenes = scenesValueList.get(position);
                // Every tap, not only import, builds and sends the state for the tapped scene.
                createSetStateObject(selectedScenes);

            }
        });

        importScenesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iDeepDevice.importScene(selectedScenes);
                iDeepDevice.onBackPressed();
            }
        });
        // Needs currentInstructions from setInstructions; if it was not set, this call receives
        // null.
        scenesValueList = deepDeviceHelperClass.getCurrentIngredientScenes(currentInstructions);
        scenesListAdapter = new ScenesListAdapter();
        listView.setAdapter(scenesListAdapter);
        ArrayList<UIIngredient> grp = currentInstructions.getGrp();
        // Only the first ingredient is used; its gateway id becomes the single key of the "group"
        // object in createSetStateObject.
        if (grp != null) {
            currentIngredient = grp.get(0);
        }
        return view;
    }


    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void updateInstructions() {

    }

    @Override
    public void setInstructions(int fromStepPosition, int currentStepPosition, UIInstruction instructions) {
        this.currentInstructions = instructions;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

                this.activity = activity;
                iDeepDevice = (IDeepDevice) this.activity;

        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private static class ScenesViewHolder {
        public BrownieCheckedTextView scenesListItem;
    }

    private class ScenesListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // A null list is shown as an empty list rather than failing.
            return scenesValueList == null ? 0 : scenesValueList.size();
        }

        @Override
        public Object getItem(int i) {
            return scenesValueList == null ? null : scenesValueList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UIScene currentScenes = scenesValueList.get(position);
            ScenesViewHolder holder = null;

            // A new row is inflated only when there is no recycled view; the holder stored as the
            // tag saves the findViewById lookup on reuse.
            if (convertView == null) {       // if it's not recycled, initialize some attributes
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.scenes_item_view,
                        null);
                holder = new ScenesViewHolder();
                holder.scenesListItem = (BrownieCheckedTextView) convertView
                        .findViewById(R.id.scenes_list_view_item);
                convertView.setTag(holder);
            } else {
                holder = (ScenesViewHolder) convertView.getTag();
            }

            // Both branches set the drawable, text and color because a recycled view keeps the
            // styling of whatever row it showed before.
            if (isSeletedPosition != -1 && isSeletedPosition == position)
            {
                Drawable mDrawable = getActivity().getResources().getDrawable(R.drawable.discover_device_selection);
                holder.scenesListItem.setCheckMarkDrawable(mDrawable);
                holder.scenesListItem.setText(currentScenes.getName());
                holder.scenesListItem.setTextColor(getResources().getColor(R.color.lightGreen));

            }
            else
            {
                Drawable mDrawable = getActivity().getResources().getDrawable(R.drawable.discover_device_non_selection);
                holder.scenesListItem.setCheckMarkDrawable(mDrawable);
                holder.scenesListItem.setText(currentScenes.getName());
                holder.scenesListItem.setTextColor(getResources().getColor(R.color.white));
            }
            return convertView;
        }
    }

    /**
     * Builds {"bridge": address, "group": {gatewayId: {ingredientId: state, ...}}, "state": {"on":
     * "1"}} and passes it as a string to the config manager. For example, a scene with definitions
     * for ingredients 3 and 5 gives a group entry holding keys "3" and "5", each mapped to a copy
     * of that definition's state map.
     */
    private void createSetStateObject(UIScene uiScene)
    {
        bridgeMacAddress = DDCHelper.getBridgeAddress();

        JSONObject billObject = new JSONObject();
        JSONObject billGroupElement = new JSONObject();
        JSONObject billIngredient = new JSONObject();
        JSONObject billIngredientState = new JSONObject();


        try {
            billObject.put("bridge", this.bridgeMacAddress);
            billObject.put("group", billGroupElement);

            // billIngredient is put here while still empty and filled in the loop below; the JSON
            // holds the object itself, so the later puts show up in billObject.
            billGroupElement.put(currentIngredient.getGatewayId(), billIngredient);
            billObject.put("state", billIngredientState);
            // The group-level state is always "on" set to the string "1", whatever the scene
            // contains.
            billIngredientState.put("on", "1");

            List<UISceneDefinition>defintions = uiScene.getDefinitions();

            for(UISceneDefinition uiSceneState: defintions) {

                JSONObject ingreState = new JSONObject();

                // Each key and value of the definition's state map is copied as is into its own
                // JSONObject.
                for (Map.Entry<String, Object> stringObjectEntry : uiSceneState.getState().entrySet()) {
                    ingreState.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());

                }
                // If two definitions share an ingredient id, the later one replaces the earlier,
                // because JSONObject.put overwrites an existing key.
                billIngredient.put(uiSceneState.getIngredientId().toString(),ingreState);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApplicationManager.getInstance().getConfigManager().setIngredientState(billObject.toString());
    }
}
