package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.AbstractScene;

import org.apache.commons.jxpath.JXPathContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents a gateway (a bridge or hub of a smart home system) in the data model.
 * It is a JavaBean, so JXPath queries such as gateways/*&#47;.[plugin=$plugin] can select it.
 */
public class Gateway {
	private String plugin;
	private String name;
	private String make;
	private String model;
	private String loc;
	private String token;
	private HashMap<String, Ingredient> ingredients;
	private HashMap<String, Scene> scenes;

	public Gateway() {
		super();
	}

	/**
	 * Copies a discovered gateway, its devices and its scenes into this gateway.
	 *
	 * @param gateway the discovered gateway.
	 * @param context JXPath context over the app's stored gateways (keyed by gateway id, which is
	 *                the udn for gateways found on the LAN), or null when there are none. When
	 *                the gateway is already stored, its ingredients and scenes are kept and
	 *                refreshed from the discovered devices rather than replaced, so the user's
	 *                settings (such as hidden) survive.
	 * @return true once the gateway is copied: a gateway the scan found belongs in the discovery
	 * result, whether or not it differs from the stored one.
	 */
	public boolean copy(AbstractGateway gateway, JXPathContext context) {
		Gateway stored = null;
		if (context != null && gateway.getUdn() != null) {
			context.getVariables().declareVariable("udn", gateway.getUdn());
			Object value = context.getValue(".[@name=$udn]");
			if (value instanceof Gateway) {
				stored = (Gateway) value;
			}
		}

		this.plugin = gateway.getPlugin();
		this.make = gateway.getMake();
		this.model = gateway.getModel();
		this.name = gateway.getName();
		this.token = gateway.getToken();
		if (stored != null) {
			this.loc = stored.getLoc();
			if (stored.getIngredients() != null) {
				this.ingredients = new HashMap<>(stored.getIngredients());
			}
			if (stored.getScenes() != null) {
				this.scenes = new HashMap<>(stored.getScenes());
			}
		} else {
			// A gateway first found on the LAN is a local one.
			this.loc = "local";
		}

		ArrayList<AbstractDevice> devices = gateway.getDevices();
		if (devices != null && devices.size() > 0) {
			if (this.ingredients == null) {
				this.ingredients = new HashMap<>(devices.size());
			}
			for (AbstractDevice device : devices) {
				Ingredient ingredient = this.ingredients.get(device.getId());
				if (ingredient != null) {
					ingredient.copy(device);
				} else {
					ingredient = newIngredient(device.getType());
					ingredient.copy(plugin, device);
					this.ingredients.put(device.getId(), ingredient);
				}
			}
		}

		ArrayList<AbstractScene> discoveredScenes = gateway.getScenes();
		if (discoveredScenes != null && discoveredScenes.size() > 0) {
			if (this.scenes == null) {
				this.scenes = new HashMap<>(discoveredScenes.size());
			}
			for (AbstractScene discoveredScene : discoveredScenes) {
				if (!this.scenes.containsKey(discoveredScene.getId())) {
					Scene scene = newScene(gateway);
					scene.copy(plugin, discoveredScene);
					this.scenes.put(discoveredScene.getId(), scene);
				}
			}
		}
		return true;
	}

	/**
	 * The ingredient class for a device type, as IngredientAdapter picks it when parsing.
	 */
	private static Ingredient newIngredient(String type) {
		if ("lamp".equals(type)) {
			return new Lamp();
		} else if ("lock".equals(type)) {
			return new Lock();
		} else if ("hhub".equals(type)) {
			return new HarmonyHub();
		} else if ("cover".equals(type)) {
			return new HunterDouglasBridge();
		} else if ("thrm".equals(type)) {
			return new Thermostat();
		} else if ("media".equals(type)) {
			return new Sonos();
		} else if ("trigger".equals(type)) {
			return new Trigger();
		} else if ("camera".equals(type)) {
			return new Camera();
		}
		return new UnKnown();
	}

	/**
	 * Hunter Douglas scenes are named after their room, so they get the gateway's rooms.
	 */
	private static Scene newScene(AbstractGateway gateway) {
		if ("hdoug".equals(gateway.getPlugin())) {
			HunterDouglasScene scene = new HunterDouglasScene();
			scene.setRooms(gateway.getGroups());
			return scene;
		} else if ("hue".equals(gateway.getPlugin())) {
			return new HueScene();
		}
		return new Scene();
	}

	@Override
	public String toString() {
		return String.format("{\"plugin\": %s, \"name\": %s, \"make\": %s, \"model\": %s, \"loc\": %s, \"ingredients\": {%s}, \"scenes\": {%s}}",
				plugin, name, make, model, loc, ingredients, scenes);
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMake() {
		return make;
	}

	public String getModel() {
		return model;
	}

	public String getLoc() {
		return loc;
	}

	public String getToken() {
		return token;
	}

	public HashMap<String, Ingredient> getIngredients() {
		return ingredients;
	}

	public void setIngredients(HashMap<String, Ingredient> ingredients) {
		this.ingredients = ingredients;
	}

	public HashMap<String, Scene> getScenes() {
		return scenes;
	}

	public void setScenes(HashMap<String, Scene> scenes) {
		this.scenes = scenes;
	}
}
