/*
 * Hosts a full-screen editor for one button's recipes. It is opened with the screen rect of the
 * tapped item, grows out of that rect and shrinks back into it on close. A ViewPager holds one
 * recipe fragment per page. setCurrentPageIndex stores the page being left into the working copy
 * of the button and rebinds the new page's instruction list and adapter, while the ingredient
 * strip shows only ingredients that page does not use yet. Ingredient drags run from
 * dispatchTouchEvent: a placeholder instruction follows the finger through placeIngredient, and on
 * release a floating label animates into place before the instruction is created or grouped. Edits
 * set isRecipeModified and post saveRecipe, which writes every initialized page back through
 * UIAdapter.
 */
package com.jalnovia.brownie.ui.recipe;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AccountPreference;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.fragment.ColorControlFragment;
import com.jalnovia.brownie.ui.deepDeviceControl.fragment.ScenesFragment;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceInfoActivity;
import com.jalnovia.brownie.ui.discoveryDevice.MyDevicesActivity;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.UIGateway;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIRecipe;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.model.UISceneDefinition;
import com.jalnovia.brownie.ui.model.UISetStateInstruction;
import com.jalnovia.brownie.ui.model.UIToggleInstruction;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import logi.AnimatedListView;
import logi.BrownieEditText;
import logi.BrownieTextView;
import logi.BrownieTheme;
import logi.BrownieToast;
import logi.BrownieViewPager;
import logi.CustomToast;
import logi.IngredientView;
import logi.InstructionView;
import logi.util.AnimListener;
import logi.util.LayoutHelper;
import logi.util.TypefaceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup window to manage recipe. Call finish() to exit this Activity.
 */
public class ManageRecipeActivity extends BrownieActivity implements
		IngredientAdapter.IIngredientAdapterListener,
		AnimatedListView.IAnimatedListViewListener,
		InstructionView.IInstructionViewListener, IManageRecipe, IDeepDevice {
	private static final String TAG = "ManageRecipeActivity";
	/**
	 * Intent extra keys written by getStartIntent and read back in onCreate; the MAC address extra
	 * must be present and non-null or onCreate throws.
	 */
	private static final String BUTTON_POSITION = "buttonPosition";
	private static final String BUTTON_MAC_ADDRESS = "buttonMACAddress";
	/**
	 * Durations in milliseconds. animIngredientResize plays a fade-out, a move and a fade-in one
	 * after another, so a row-count change takes 100 + 100 + 100 = 300 ms, while the dropped label
	 * in animIngredientToPos travels for 500 ms.
	 */
	private static final int INGREDIENT_RESIZE_FADE_TIME = 100;
	private static final int INGREDIENT_RESIZE_MOVE_TIME = 100;
	private static final int INSTRUCTION_TEXT_MOVE_TIME = 500;
	/**
	 * Raw edge value; onCreate divides it by display density into smoothScrollAmountAtEdge, which
	 * onDragIngredient adds to the finger's y when testing for the bottom edge of the instruction
	 * area.
	 */
	private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 25;
	private RecyclerView ingredientListView;
	private GridLayoutManager ingredientLayoutManager;
	private BrownieViewPager viewPager;
	/**
	 * Both belong to the fragment of the current page and are swapped by setCurrentPageIndex; they
	 * stay null until an initialized page has been bound.
	 */
	private AnimatedListView<UIInstruction> instructionListView = null;
	private InstructionAdapter instructionAdapter = null;
	private IngredientAdapter ingredientAdapter;
	private PopRecipePagerAdapter pagerAdapter;
	private CustomToast customToast;
	private RelativeLayout root;
	/**
	 * Working copy of the button that recipe edits go into; saveRecipe hands a deep clone of it to
	 * UIAdapter.
	 */
	private BrownieButton controller;
	/**
	 * Snapshot of the button as last loaded; onActivityResult and onConfigUpdate compare fresh
	 * data against it with specialEquals to decide whether the working copy must be replaced.
	 */
	private BrownieButton baselineController;
	private View fillBlock;
	private ArrayList<String> recipeCodes = new ArrayList<>();
	private ImageView spIndicator, dpIndicator, lpIndicator;
	private RelativeLayout spIndicatorLayout, dpIndicatorLayout, lpIndicatorLayout;
	/**
	 * Index of the page currently bound; -1 before the first bind, which makes setCurrentPageIndex
	 * skip storing a previous page's recipe.
	 */
	private int prevPageIndex = -1;
	private int controllerColor;
	private int ingredientFontColor;
	private int instructionFontColor;
	private boolean isExpanded = false;
	private LinearLayout ingredientSection;
	private int ingredientHeight;
	private int ingredientRowCount = 1;
	/**
	 * Boxed flag that is also the lock for the deferred-drop handshake: onCompleteDropIngredient
	 * sets it when the list is still animating or placeIngredient has started a move, and
	 * checkCallOnComplete clears it and replays the drop at compX, compY.
	 */
	private volatile Boolean callOnComplete = false;
	/**
	 * Set by removeInstruction so that a later list callback (onItemRemoved or onScrollComplete)
	 * ends the drag through onCancelDropIngredient once the placeholder is gone.
	 */
	private volatile boolean callOnCancel = false;
	/**
	 * True for the first drop attempt of a drag; only that attempt calls placeIngredient, so a
	 * replayed drop goes straight to animIngredientToPos instead of moving the placeholder again.
	 */
	private volatile boolean firstOnCompleteCall = true;
	private BrownieTextView hoverView;
	/**
	 * These drag and animation flags are read from touch dispatch, list callbacks and animator
	 * listeners; isIngredientDragMode and isInternalAnimInProgress together also decide whether
	 * the pager may swipe.
	 */
	private volatile boolean isIngredientDragMode = false;
	private volatile boolean isInternalAnimInProgress = false;
	private volatile boolean isRecipeModified = false;
	private volatile boolean isInstructionGestureInProgress = false;
	/**
	 * Set after a grouped drop asks the list to remove the placeholder; onItemRemoved sees it and
	 * finishes through afterAnimIngredientToPos instead of the cancel path.
	 */
	private volatile boolean isAnimIngredientToPosPending = false;
	/**
	 * List index of the placeholder instruction inserted for the current drag, or -1 when none has
	 * been inserted or it was removed.
	 */
	private volatile int addedInstructionPosition = -1;
	/**
	 * groupedPosition is the index of the instruction highlighted as group target while
	 * isGroupItem is true; unGroup clears both.
	 */
	private volatile int groupedPosition = -1;
	private volatile boolean isGroupItem = false;
	/**
	 * Set when a drop turns a single instruction into a group; afterAnimIngredientToPos then opens
	 * name editing on groupedItemPos.
	 */
	private volatile boolean isFirstTimeGrouping = false;
	private boolean isDragIngredientColorSet = false;
	private RelativeLayout recipeContainer;
	private int selectedIngredientPosition;
	private IngredientView selectedIngredientView;
	/**
	 * Global bounds of the view pager, captured by computeSize and used as the instruction area
	 * for drag hit-tests and for the drop-outside check.
	 */
	private int instructionListX;
	private int instructionListY;
	private int instructionListBottom;
	/**
	 * Coordinates of a drop that had to wait for a list animation, replayed by
	 * checkCallOnComplete.
	 */
	private int compX;
	private int compY;
	/**
	 * heightOffset is the title bar height; nameXOffset and nameYOffset keep the finger-to-label
	 * distance so the floating label does not jump when a drag starts.
	 */
	private int heightOffset;
	private int nameXOffset;
	private int nameYOffset;
	private LinearLayout fullScreenDDC;
	private RelativeLayout partialScreenDDC;
	/**
	 * Index of the instruction whose group name is being edited, or -1; hideKeyboard commits that
	 * name before closing the keyboard.
	 */
	private int groupNameEditPosition = -1;
	private int groupedItemPos;
	private boolean groupNameClearOnEditMode = false;
	private int smoothScrollAmountAtEdge = 0;
	private int[] activeIndicators;
	private int[] inActiveIndicators;
	/**
	 * Instruction last clicked; navigateToBackStack switches on its type to know which fragments
	 * to pop.
	 */
	private UIInstruction ddcInstruction = null;
	private BrownieTheme.Theme theme;
	/**
	 * Scale and offset that map the content view onto the rect of the item the screen was opened
	 * from; set in onPreDraw and reused by exitWithAnimations to shrink back.
	 */
	private float widthScale;
	private float heightScale;
	private int leftDelta;
	private int topDelta;
	private long pageCreateTime;
	private int selectedInstructionPosY = 0;
	private IRecipeDevice iRecipeDevice;
	private UIAdapter uiAdapter = UIAdapter.getInstance();
	private String macAddress;
	/**
	 * Counters reported in the analytics event that saveChanges builds when the screen closes.
	 */
	private long firstSaveTime = 0;
	private long lastSaveTime = 0;
	private long noOfChanges = 0;
	private View rootView;
	private View pageIndicatorContainer;
	private Handler handler = new Handler();
	private RelativeLayout content;
	/**
	 * Measured in computeSize; enableInteraction translates the blocker by one of these.
	 */
	private int screenHeight = 0;
	private int titleHeight = 0;
	private RelativeLayout interactionBlocker;
	/**
	 * Ingredients this screen can offer: the UIAdapter list without ignore and hidden entries. The
	 * strip shows the subset returned by getUnusedIngredientsList.
	 */
	private ArrayList<UIIngredient> fullIngredients;
	
	private ConfigManager configManager;
	private BrownieDialog buttonNameAlreadyExistDialog;
	private BrownieDialog showAdvanceDialogForSonos;
	private BrownieDialog dialogForNoScenesHunterDouglas;
	private String controllerName;
	private int recipeType = -1;
	private BrownieDialog showNotificationDisableDialog;
	private boolean isButtonNameAlreadyExists;
	private boolean isButtonNameChanged;
	/**
	 * Request codes for the device list and its introductory info screen, both handled in
	 * onActivityResult.
	 */
	public static final int MY_DEVICE_MANUAL = 1001;
	public final static int MY_DEVICE_INFO = 1002;
	private boolean areNotificationsEnabled;

	/**
	 * Returns Intent to start ManageRecipeActivity
	 *
	 * @param context Application Context
	 * @param buttonPosition Index of button being configured
	 * @param macAddress MAC address of the button being configured
	 * @return Intent Intent to start ManageRecipeActivity Activity
	 */
	public static Intent getStartIntent(Context context, int buttonPosition, String macAddress) {
		Intent intent = new Intent(context, ManageRecipeActivity.class);
		intent.putExtra(BUTTON_POSITION, buttonPosition);
		intent.putExtra(BUTTON_MAC_ADDRESS, macAddress);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showTitleBar = false;
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();

		// Screen rect of the item that opened this screen; Bundle.getInt yields 0 for any key the
		// caller did not put.
		Bundle params = getIntent().getExtras();
		final int itemTop = params.getInt("top");
		final int itemLeft = params.getInt("left");
		final int itemHeight = params.getInt("height");
		final int itemWidth = params.getInt("width");

		// Returns before any layout is set, so none of the fields below are initialized on this
		// path.
		if (needAppRestart()) {
			startSplashActivity();
			finish();
			return;
		}

		pageCreateTime = System.currentTimeMillis();

		setContentView(R.layout.manage_recipe_activity);

		// After recreation with restored fragments the screen is not rebuilt: one back-stack pop
		// is queued per fragment and the activity finishes.
		if (savedInstanceState != null && fragments != null && fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				fragmentManager.popBackStack();
			}
			finish();
			return;
		}
		fillBlock = findViewById(R.id.fillBlock);
		// Only on a fresh start: once laid out, the item rect is expressed relative to the content
		// view. For an item at (100, 400) sized 300x150 and content at (0, 80) sized 1080x1800,
		// leftDelta is 100, topDelta 320, widthScale about 0.278 and heightScale about 0.083.
		if (savedInstanceState == null) {
			rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Removed first so the measurement and the enter animation run once; returning
					// true lets the first frame draw.
					rootView.getViewTreeObserver().removeOnPreDrawListener(this);
					int[] screenLocation = new int[2];
					rootView.getLocationOnScreen(screenLocation);
					leftDelta = itemLeft - screenLocation[0];
					topDelta = itemTop - screenLocation[1];
					widthScale = itemWidth / (float) rootView.getWidth();
					heightScale = itemHeight / (float) rootView.getHeight();
					runEnterAnimation();
					return true;
				}
			});
		}
		titleBar = (TitleBar) findViewById(R.id.titlebar_ctrl);
		// For example, on a density of 2.0 this gives 25 / 2.0 = 12 after truncation.
		smoothScrollAmountAtEdge = (int)(SMOOTH_SCROLL_AMOUNT_AT_EDGE/getResources().getDisplayMetrics().density);

		AppDataModerator.getInstance();
		Bundle extras = getIntent().getExtras();
		// A missing or null MAC extra is fatal: the error is recorded and a RuntimeException is
		// thrown, so the check below only ever sees a non-null value.
		if (extras == null || !extras.containsKey(BUTTON_MAC_ADDRESS) || extras.getString(BUTTON_MAC_ADDRESS) == null) {
			LAP.error(TAG, "onCreate", "E0027", "macAddress is null");
			throw new RuntimeException("Additional information about the button MACAddress not passed");
		} else {
			macAddress = extras.getString(BUTTON_MAC_ADDRESS);
		}

		if (macAddress != null) {
			controller = (BrownieButton) uiAdapter.getUiButton(macAddress);
		} else {
			LAP.error(TAG, "onCreate", "E0027", "macAddress is null");
			throw new RuntimeException("Additional information about the button MACAddress not passed");
		}


		// Two deep clones of the stored button: baselineController stays as loaded for later
		// comparisons, while controller is edited by the pages and written back by saveRecipe.
		baselineController = (BrownieButton) controller.deepClone();

		controller = (BrownieButton) controller.deepClone();

		// The title is kept upper-cased; a null name stays null.
		controllerName = (controller.getName() != null) ? controller.getName().toUpperCase() : controller.getName();
		theme = BrownieTheme.getTheme(controller.getColor());
		titleBar.setTheme(theme);
		// Light themes get the dark icon sets. Each array is indexed by page, 0 to 2, in
		// setIndicators.
		if (theme.isLightTheme()) {
			activeIndicators = new int[]{R.drawable.single_tap_active_dark, R.drawable.double_tap_active_dark, R.drawable.long_tap_active_dark};
			inActiveIndicators = new int[]{R.drawable.single_tap_inactive_dark, R.drawable.double_tap_inactive_dark, R.drawable.long_tap_inactive_dark};
		} else {
			activeIndicators = new int[]{R.drawable.single_tap_active, R.drawable.double_tap_active, R.drawable.long_tap_active};
			inActiveIndicators = new int[]{R.drawable.single_tap_inactive, R.drawable.double_tap_inactive, R.drawable.long_tap_inactive};
		}

		// controllerColor fills the root, title bar and indicator strip; ingredient labels are
		// black and instruction text uses the theme font color, and onDragIngredient swaps the
		// floating label between those two.
		controllerColor = ContextCompat.getColor(this, theme.getBgColor());
		ingredientFontColor = ContextCompat.getColor(this, R.color.black);
		instructionFontColor = ContextCompat.getColor(this, theme.getFontColor());

		//Now initialise titlebar//
		titleBar.setTitle((controllerName)).setTitleColor(instructionFontColor).setBackgroundColor(controllerColor);
		titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);

		root = (RelativeLayout) findViewById(R.id.manager_recipe_root);

		hoverView = (BrownieTextView) findViewById(R.id.manage_recipe_hover_ingredient);

		spIndicator = (ImageView) findViewById(R.id.manage_recipe_indicator_sp);
		spIndicatorLayout = (RelativeLayout) findViewById(R.id.manage_recipe_indicator_sp_layout);
		// The three indicator areas jump the pager to page 0, 1 or 2 with a smooth scroll, which
		// in turn triggers onPageSelected.
		spIndicatorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0, true);
			}
		});

		dpIndicator = (ImageView) findViewById(R.id.manage_recipe_indicator_dp);
		dpIndicatorLayout = (RelativeLayout) findViewById(R.id.manage_recipe_indicator_dp_layout);
		dpIndicatorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1, true);
			}
		});

		lpIndicator = (ImageView) findViewById(R.id.manage_recipe_indicator_lp);
		lpIndicatorLayout = (RelativeLayout) findViewById(R.id.manage_recipe_indicator_lp_layout);
		lpIndicatorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2, true);
			}
		});

		viewPager = (BrownieViewPager)findViewById(R.id.manage_recipe_viewpager);
		pagerAdapter = new PopRecipePagerAdapter(fragmentManager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(vpPageChangeListener);

		// Ignore ingredients are filtered out here and hidden ones by removeHiddenIngredients
		// below, before the adapter first sees the list.
		if (uiAdapter.getUiIngredients() != null) {
			fullIngredients = new ArrayList<>();
			for (UIIngredient ingredient : uiAdapter.getUiIngredients()) {
				if (!ingredient.isIgnoreIngredient()) {
					fullIngredients.add(ingredient);
				}
			}
		} else {
			fullIngredients = new ArrayList<>();
		}

		removeHiddenIngredients();
		//Now initialize Ingredient view//
		ingredientListView = (RecyclerView) findViewById(R.id.manage_recipe_ingredient_list);
		// A horizontal grid whose span count is the number of rows, starting at one;
		// animIngredientResize changes it.
		ingredientLayoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
		ingredientListView.setLayoutManager(ingredientLayoutManager);
		// Watches touches on the strip to start an ingredient drag; the drag itself is then driven
		// from dispatchTouchEvent.
		ingredientListView.addOnItemTouchListener(ingredientTouchListener);
		ingredientAdapter = new IngredientAdapter(this, fullIngredients);
		ingredientAdapter.setIngredientAdapterListener(this);
		ingredientListView.setAdapter(ingredientAdapter);

		ingredientSection = (LinearLayout) findViewById(R.id.manage_recipe_ingredient_section);
		ingredientHeight = getResources().getDimensionPixelSize(R.dimen.ingredient_view_height);

		root.setBackgroundColor(controllerColor);

		fullScreenDDC = (LinearLayout) findViewById(R.id.manage_recipe_full_ddc_placeholder);
		recipeContainer = (RelativeLayout) findViewById(R.id.manage_recipe_container);

		pageIndicatorContainer = findViewById(R.id.page_indicator_container);
		pageIndicatorContainer.setBackgroundColor(controllerColor);

		content = (RelativeLayout) findViewById(R.id.manage_recipe_content);
		partialScreenDDC = (RelativeLayout) findViewById(R.id.manage_recipe_partial_ddc_placeholder);
		// Until the preference records that the info screen was accepted, the device option opens
		// that screen first; its OK result sets the preference and continues to the device list.
		findViewById(R.id.device_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ApplicationManager.getInstance().getAccountPreference().getPreference("my_devices_coaching_done", false)) {
					onDiscoverDevices();
				} else {
					onDiscoverDevicesInfo();
				}
			}
		});
		interactionBlocker = (RelativeLayout) findViewById(R.id.manage_recipe_interaction_blocker);
		renameButton();
		// Editing the title blocks the content below the title bar but leaves the title bar
		// usable; updateSwitchRename lifts the block.
		TitleBar.ITitleBarEditListner titleBarEditListner = new TitleBar.ITitleBarEditListner() {
			@Override
			public void onTitleEditStart() {
				LAP.log(TAG, "titleBarEditListner:onTitleEditStart", "in");
				enableInteraction(false, false);
			}
		};
		titleBar.setTitleBarEditListner(titleBarEditListner);
		// Offers the notification settings dialog when a camera instruction needs notifications
		// that are turned off.
		if (controller != null && controller.getRecipes() != null) {
			checkButtonContainsLiveChat();
		}
	}

	@Override
	protected void onPause() {
		// hideKeyboard also commits a group name being edited, so pausing does not lose it.
		if (isKeyboardOpen()) {
			hideKeyboard();
		}
		super.onPause();
	}
	/**
	 * Makes the title editable, wiring Done and keyboard-back to updateSwitchRename, and caches
	 * the ConfigManager that checkButtonNameAlreadyExists queries.
	 */
	private void renameButton() {
		titleBar.enableEditTextTitle(onTitleChangeListener, titleImeBackListener, upperCaseTextWatcher);
		configManager = ApplicationManager.getInstance().getConfigManager();
	}

	/**
	 * Runs when title editing ends. A valid new name is stored; an unchanged or empty name
	 * restores the previous title and cursor; a duplicate has already shown its dialog in
	 * checkButtonNameChanged. Interaction is unblocked in every case.
	 */
	private void updateSwitchRename() {
		checkButtonNameChanged();
		if (isButtonNameChanged) {
			checkAndUpdateButtonName();
		} else if (!isButtonNameAlreadyExists) {
			hideKeyboard();
			titleBar.unFocusEditTextTitle();
			titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
			titleBar.setTitle(controllerName);
			titleBar.setTitleBarCursorPosition(titleBar.getTitle().length());
		}
		enableInteraction(true, true);
	}

	/**
	 * Sets isButtonNameChanged only for a non-empty trimmed title that differs, ignoring case,
	 * from controllerName and matches no stored button. For example "kitchen " against "KITCHEN"
	 * counts as unchanged, while a title equal to another button's name opens the duplicate dialog
	 * and leaves the flag false.
	 */
	private void checkButtonNameChanged() {
		isButtonNameChanged = false;
		String buttonName = titleBar.getTitle().trim();
		if (!TextUtils.isEmpty(buttonName) && (controllerName == null || !controllerName.equalsIgnoreCase(buttonName))) {
			if (checkButtonNameAlreadyExists(buttonName)) {
				hideKeyboard();
				showButtonNameAlreadyExitDialog(buttonName.toUpperCase());
				titleBar.unFocusEditTextTitle();
				titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
			} else {
				isButtonNameChanged = true;
			}
		}
	}

	/**
	 * Linear, case-insensitive scan over all stored buttons; the result is also left in
	 * isButtonNameAlreadyExists, which onCloseManageRecipe reads to block closing.
	 */
	private boolean checkButtonNameAlreadyExists(String buttonName) {
		isButtonNameAlreadyExists = false;
		ArrayList<PopButton> popButtonsList = configManager.getAllButtons();
		if (!popButtonsList.isEmpty()) {
			for (PopButton popButton : popButtonsList) {
				if (popButton != null && popButton.getName() != null && popButton.getName().equalsIgnoreCase(buttonName)) {
					isButtonNameAlreadyExists = true;
					break;
				}
			}
		}
		return isButtonNameAlreadyExists;
	}
	/**
	 * Called after checkButtonNameChanged has set the flag; the rename is sent to ConfigManager
	 * keyed by the MAC address.
	 */
	private void checkAndUpdateButtonName() {
		titleBar.unFocusEditTextTitle();
		titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
		if (isButtonNameChanged) {
			controllerName = titleBar.getTitle();
			// The stored name is trimmed, while controllerName keeps the title as typed. The edit
			// field is re-enabled afterwards so the title can be renamed again.
			ApplicationManager.getInstance().getConfigManager().renameButton(macAddress, titleBar.getTitle().trim());
		}
		hideKeyboard();
		titleBar.enableEditTextTitle(onTitleChangeListener, titleImeBackListener, upperCaseTextWatcher);
	}
	/**
	 * Only the Done action ends editing; other IME actions return false and keep their default
	 * handling.
	 */
	private TextView.OnEditorActionListener onTitleChangeListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				updateSwitchRename();
				return true;
			}
			return false;
		}
	};
	/**
	 * Keyboard back while editing the title is handled the same as Done.
	 */
	private BrownieEditText.EditTextImeBackListener titleImeBackListener = new BrownieEditText.EditTextImeBackListener() {
		@Override
		public void onImeBack(BrownieEditText brownieEditText) {
			updateSwitchRename();
		}
	};
	TextWatcher upperCaseTextWatcher = (new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	});

	/**
	 * Captures the instruction area bounds used by drag hit-testing, plus screen and title heights
	 * for enableInteraction. It runs after the enter animation and after an ingredient resize, and
	 * ends by unblocking interaction.
	 */
	private void computeSize() {
		Rect globalRect = new Rect();
		viewPager.getGlobalVisibleRect(globalRect);
		instructionListBottom = globalRect.bottom;
		instructionListX = globalRect.left;
		instructionListY = globalRect.top;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		titleBar.getGlobalVisibleRect(globalRect);
		titleHeight = globalRect.height();
		LAP.log(TAG, "computeSize", "screenHeight=%d; titleHeight=%d", screenHeight, titleHeight);
		enableInteraction(true, true);
	}

	/**
	 * Enabled moves the blocker a full screen height down, off screen; disabled puts it at 0 to
	 * cover everything, or at titleHeight to leave the title bar reachable. With screenHeight 1920
	 * and titleHeight 168, the three translations are 1920, 0 and 168.
	 */
	private void enableInteraction(boolean enable, boolean coverTitleBar) {
		LAP.log(TAG, "enableInteraction", "enable=%b", enable);
		interactionBlocker.setTranslationY(enable ? screenHeight : (coverTitleBar) ? 0 : titleHeight);
	}

	/**
	 * Saves the page being left into controller's recipe map, then binds the new page: recipe
	 * type, indicators, list, adapter, scroll shadow and the ingredient strip.
	 */
	private void setCurrentPageIndex(int currPageIndex) {
		// Save previous page
		if (instructionAdapter != null && prevPageIndex != -1) {
			// As the instruction adapter is a global entity we need also a
			// global handler. If there is an edit in progress it should
			// be terminated.
			groupNameEditPosition = -1;

			// The old list's animation callbacks are detached so they no longer reach this
			// activity.
			instructionListView.setAnimationListener(null);
			IRecipeFragment recipeFragment = (IRecipeFragment) pagerAdapter.getItem(prevPageIndex);
			HashMap<String, UIRecipe> recipes = controller.getRecipes();
			if (recipes == null) {
				recipes = new HashMap<>(1);
				controller.setRecipes(recipes);
			}
			UIRecipe uiRecipe = recipeFragment.getRecipe();
			// The fragment's recipe is stored under its code even when it is null.
			recipes.put(recipeFragment.getRecipeCode(), uiRecipe);
		}

		IRecipeFragment recipeFragment = (IRecipeFragment) pagerAdapter.getItem(currPageIndex);
		prevPageIndex = currPageIndex;
		// recipeType comes from the fragment's recipe, else from the button's stored recipe for
		// that code, else -1 for no recipe yet; animIngredientToPos turns -1 into 0 on the first
		// drop.
		if (recipeFragment.getRecipe() == null) {
			UIRecipe recipe = controller.getRecipe(recipeFragment.getRecipeCode());
			if (recipe != null) {
				recipeType = recipe.getType();
			} else {
				recipeType = -1;
			}
		} else {
			recipeType = recipeFragment.getRecipe().getType();
		}

		setIndicators(currPageIndex);
		// A page whose fragment is not initialized only updates the type and indicators; the
		// previous list and adapter stay bound.
		if (!recipeFragment.isInitialized()) {
			return;
		}
		instructionListView = recipeFragment.getInstructionListView();
		instructionAdapter = recipeFragment.getInstructionAdapter();
		instructionListView.setAnimationListener(this);
		// A first child with a negative top means the list is scrolled, so the indicator strip
		// gets a shadow.
		View view = instructionListView.getChildAt(0);
		int firstChildTop = (view != null) ? view.getTop() : 0;
		if (firstChildTop < 0) {
			ViewCompat.setElevation(pageIndicatorContainer, 20);
		} else {
			ViewCompat.setElevation(pageIndicatorContainer, 0);
		}
		// scrollY holds the first child's top from the previous callback. Elevation rises when the
		// list first leaves its top (previous 0, now negative) and drops when it returns to 0 from
		// a negative value; tops 0, -40, 0 raise it and then lower it.
		instructionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollY;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LAP.log(TAG,"onScrollStateChanged", "view.scrollY=%d", scrollY);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int firstChildTop = instructionListView.getChildAt(0) == null ? 0 : instructionListView.getChildAt(0).getTop();
				if (firstChildTop < 0) {
					if (scrollY == 0) {
						ViewCompat.setElevation(pageIndicatorContainer, 20);
					}
				} else if (firstChildTop == 0) {
					if (scrollY < 0) {
						ViewCompat.setElevation(pageIndicatorContainer, 0);
					}
				}
				scrollY = firstChildTop;
			}
		});

		// The strip is refreshed so it offers only ingredients not already used on this page.
		ArrayList<UIInstruction> instructionList = instructionAdapter.getInstructions();
		ingredientAdapter.setIngredients(getUnusedIngredientsList(instructionList));
	}


	private void setIndicators(int currPageIndex) {
		spIndicator.setImageResource(currPageIndex == 0 ? activeIndicators[0] : inActiveIndicators[0]);
		dpIndicator.setImageResource(1 == currPageIndex ? activeIndicators[1] : inActiveIndicators[1]);
		lpIndicator.setImageResource(2 == currPageIndex ? activeIndicators[2] : inActiveIndicators[2]);
	}

	/**
	 * Does nothing unless an edit set isRecipeModified. Otherwise all initialized pages are
	 * written into controller, a clone goes to UIAdapter, and UIAdapter saves the recipes for this
	 * MAC address.
	 */
	private void saveRecipe() {
		if (!isRecipeModified) {
			return;
		}

		// Cleared before writing, so an edit that arrives during the save sets the flag again for
		// the next post.
		isRecipeModified = false;
		HashMap<String, UIRecipe> recipes = controller.getRecipes();
		if (recipes == null) {
			recipes = new HashMap<>(1);
			controller.setRecipes(recipes);
		}

		int pageCount = pagerAdapter.getCount();
		// Pages without a recipe have their code removed; uninitialized pages leave their stored
		// entry untouched.
		for (int i = 0; i < pageCount; i++) {
			IRecipeFragment recipeFragment = (IRecipeFragment) pagerAdapter.getItem(i);
			if (recipeFragment.isInitialized()) {
				if (recipeFragment.hasRecipe()) {
					recipes.put(recipeFragment.getRecipeCode(), recipeFragment.getRecipe());
				} else {
					if(recipes.containsKey(recipeFragment.getRecipeCode())) {
						recipes.remove(recipeFragment.getRecipeCode());
					}
				}
			}
		}

		try {
			if (uiAdapter.getUiButtons(true) != null) {
				uiAdapter.updateButton(controller.getButtonId(), controller.deepClone());
			}
			// The first save sets both timestamps, so one save yields a 0 ms span; saves at 10 s
			// and 25 s after opening give 15000 ms.
			if (noOfChanges == 0) {
				firstSaveTime = System.currentTimeMillis();
				lastSaveTime = firstSaveTime;
			} else {
				lastSaveTime = System.currentTimeMillis();
			}

			noOfChanges++;
			uiAdapter.saveRecipe(macAddress);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure is reported only in a debug toast; the flag is already false, so nothing
			// is retried until another edit.
			BrownieToast.showDebugToast(ManageRecipeActivity.this, "Unable to save recipe at this time. Please try later.", 0);
		}
	}

	/**
	 * Each state change from an instruction view is applied to the list and saved on a later turn
	 * of the message loop.
	 */
	@Override
	public void onStatusChanged(int position, UIInstruction instruction) {
		isRecipeModified = true;
		instructionListView.changeItem(position, instruction);
		handler.post(saveRecipe);
		if( (instruction.getOp().equalsIgnoreCase("set")) &&(instruction.getType().equalsIgnoreCase("media"))){
			// The preference makes the advanced-mode notice for a media set instruction appear
			// only while it is still unset, so at most once per preference store.
			AccountPreference accountPreference = AccountPreference.getAccountPreference(this);
			boolean isAdvanceModeAlreadyShown = accountPreference.getPreference("manage_recipe_media_advanced_mode_done", false);
			if(!isAdvanceModeAlreadyShown){
				accountPreference.setPreference("manage_recipe_media_advanced_mode_done",true);
				showAdvanceDialogForSonos= new BrownieDialog(this, new IDialogCallBack() {
					@Override
					public void triggerAction(int actionID) {
						showAdvanceDialogForSonos.dismiss();
					}
				});
				showAdvanceDialogForSonos.setBody(getString(R.string.manage_recipe_media_advanced_mode_info)).setRightAction(R.string.pair_bridge_got_it);
				showAdvanceDialogForSonos.show();
			}
		}
	}

	/**
	 * Keeps internal animation mode on while the pager moves. currPage is taken when a drag
	 * begins; if the pager settles back on that page, onPageSelected does not fire, so this
	 * listener ends the mode itself.
	 */
	private ViewPager.OnPageChangeListener vpPageChangeListener = new ViewPager.OnPageChangeListener() {
		int currPage = 0;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			LAP.log(TAG, "onPageScrollStateChanged", "state=" + state);
			if (state != ViewPager.SCROLL_STATE_IDLE) {
				// The second argument is false, so the paging-enabled state is not changed in the
				// middle of a swipe.
				setInternalAnimMode(true, false);
				LAP.log(TAG, "onPageScrollStateChanged", "isInternalAnimInProgress=true");
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
					currPage = viewPager.getCurrentItem();
			}
			else if (currPage == viewPager.getCurrentItem()) {
				setInternalAnimMode(false, false);
				LAP.log(TAG, "onPageSelected", "isInternalAnimInProgress=false");
			}
		}

		@Override
		public void onPageSelected(int position) {
			LAP.log(TAG, "onPageSelected", "position=" + position);
			// The page left is saved and the new page bound before the mode is cleared.
			setCurrentPageIndex(position);
			if (!isExpanded) {
				setInternalAnimMode(false, false);
				LAP.log(TAG, "onPageSelected", "isInternalAnimInProgress=false");
			}
		}
	};


	/**
	 * Slides the ingredient section up from below by its own height, undoing the slide-out done
	 * before a full-screen fragment opens.
	 */
	private void animIngredientShow() {
		int ingredientSectionHeight = ingredientSection.getHeight();
		ObjectAnimator animator = ObjectAnimator.ofFloat(ingredientSection, "translationY", ingredientSectionHeight, 0f);
		animator.setDuration(INGREDIENT_RESIZE_FADE_TIME);
		animator.start();
	}

	/**
	 * Fades the strip out, moves the section, then fades in. Growing 1 to 3 rows with
	 * ingredientHeight 120 gives heightDiff -240: the list is set to 360 px and the section slides
	 * from +240 to 0. Shrinking 3 to 1 slides 0 to +240, then sets 120 px and resets translation.
	 */
	private void animIngredientResize(final int newRowCount) {
		int oldRowCount = ingredientLayoutManager.getSpanCount();
		final int heightDiff = (oldRowCount - newRowCount) * ingredientHeight;
		final boolean isNewSizeBigger = (newRowCount > oldRowCount);

		ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(ingredientListView, "alpha", 1f, 0f);
		animFadeOut.setDuration(INGREDIENT_RESIZE_FADE_TIME);

		ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(ingredientListView, "alpha", 0f, 1f);
		animFadeIn.setDuration(INGREDIENT_RESIZE_FADE_TIME);

		ObjectAnimator animMove;
		if (isNewSizeBigger) {
			animMove = ObjectAnimator.ofFloat(ingredientSection, "translationY", -heightDiff, 0f);
		} else {
			animMove = ObjectAnimator.ofFloat(ingredientSection, "translationY", 0f, heightDiff);
		}
		animMove.setDuration(INGREDIENT_RESIZE_MOVE_TIME);
		animMove.addListener(new AnimListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (isNewSizeBigger) {
					ingredientSection.setTranslationY(-heightDiff);
					LayoutHelper.setHeight(ingredientListView, newRowCount * ingredientHeight);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ingredientSection.setTranslationY(0f);
				if (!isNewSizeBigger) {
					LayoutHelper.setHeight(ingredientListView, newRowCount * ingredientHeight);
				}
				ingredientLayoutManager.setSpanCount(newRowCount);
			}
		});

		AnimatorSet animSet = new AnimatorSet();
		animSet.addListener(new AnimListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ingredientLayoutManager.requestLayout();
				computeSize();
				setInternalAnimMode(false, true);
				LAP.log(TAG, "animIngredientResize:onAnimationEnd", "isInternalAnimInProgress=false");
			}
		});
		animSet.playSequentially(animFadeOut, animMove, animFadeIn);
		LAP.log(TAG, "animIngredientResize", "start animation");
		animSet.start();
	}

	// One row per 3 ingredients, at least 1 and at most 3 rows
	private int computeIngredientMaxRowSize() {
		int rowSize;
		int count = ingredientAdapter.getItemCount();
		// Integer division: 2 ingredients give 0, raised to 1 row; 7 give 2 rows; 13 give 4,
		// capped at 3.
		rowSize = count / 3;
		if (rowSize <= 3) {
			rowSize = (rowSize == 0) ? 1 : rowSize;
		} else {
			rowSize = 3;
		}
		LAP.log(TAG, "computeIngredientMaxRowSize", "row="+rowSize);
		return rowSize;
	}

	/**
	 * Removes only the first case-insensitive id match; breaking right away avoids reading indices
	 * shifted by the removal.
	 */
	private void removeIngredient(String id, ArrayList<UIIngredient> ingredientList) {
		int count = ingredientList.size();
		for (int i = 0; i < count; i++) {
			if (ingredientList.get(i).getIngredientId().equalsIgnoreCase(id)) {
				ingredientList.remove(i);
				break;
			}
		}
	}
	/**
	 * Walks backwards so removing an entry does not skip the one after it.
	 */
	private void removeHiddenIngredients() {
		for (int i = fullIngredients.size() - 1; i >= 0; i--) {
			if (fullIngredients.get(i).getHidden() == 1) {
				fullIngredients.remove(i);
			}
		}
	}
	/**
	 * Starts from a copy of fullIngredients and removes one match per ingredient grouped in any
	 * instruction, so two instructions with the same ingredient remove two occurrences.
	 */
	private ArrayList<UIIngredient> getUnusedIngredientsList(ArrayList<UIInstruction> instructionList) {
		ArrayList<UIIngredient> unusedIngredients = new ArrayList<>(fullIngredients);
		for (UIInstruction inst : instructionList) {
			for (UIIngredient ing : inst.getGrp()) {
				removeIngredient(ing.getIngredientId(), unusedIngredients);
			}
		}
		return unusedIngredients;
	}

	/* Returns the ingredients of a deleted instruction to the ingredient list. */
	public void onInstructionDeleted(UIInstruction uiInstruction) {
		LAP.log(TAG, "onInstructionDeleted", "instruction=" + uiInstruction);
		// Appends the freed ingredients to the end of the strip in group order, skipping the one
		// being dragged (matched by identity) and ignore ingredients, then saves and ends internal
		// animation mode.
		if (uiInstruction != null) {
			int emptySpaceIndex;
			boolean needInvalidation = false;
			ArrayList<UIIngredient> groups = uiInstruction.getGrp();
			if (groups != null && groups.size() > 0) {
				emptySpaceIndex = ingredientAdapter.getItemCount();
				for (UIIngredient ing : groups) {
					// Skip/Free ingredient
					// The currently selected ingredient was removed from the IngredientList as you
					// were starting the drag operation. Skip that until you complete the drop operation.
					if (selectedIngredientView != null && selectedIngredientView.getIngredient() == ing) {
						continue;
					}
					if (ing.isIgnoreIngredient()) { // Skip Ignore ingredient from being added to the pool of ingredients
						continue;
					}
					ingredientAdapter.addItemAt(emptySpaceIndex++, ing);
					needInvalidation = true;
				}
			} else {
				needInvalidation = false;
			}
			if (needInvalidation) {
				ingredientListView.invalidate();
			}
			handler.post(saveRecipe);
			setInternalAnimMode(false, true);
		}
	}

	private void onDiscoverDevices() {
		// The result arrives in onActivityResult under MY_DEVICE_MANUAL.
		startActivityForResult(MyDevicesActivity.getStartIntent(getApplicationContext()), MY_DEVICE_MANUAL);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void onDiscoverDevicesInfo() {
		startActivityForResult(new Intent(this, DeviceInfoActivity.class),MY_DEVICE_INFO);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * After the device list returns OK, ingredients are reloaded and the button is looked up
	 * again; a removed button closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MY_DEVICE_MANUAL) {
			LAP.log(TAG, "On Activity Result", "resultCode=Result Ok");
			if (resultCode == RESULT_OK) {
				// fullIngredients is rebuilt as in onCreate and the strip refreshed before the
				// button itself is compared.
				fullIngredients.clear();
				uiAdapter = UIAdapter.getInstance();
				if (uiAdapter.getUiIngredients() != null) {
					fullIngredients = new ArrayList<>();
					for (UIIngredient ingredient : uiAdapter.getUiIngredients()) {
						if (!ingredient.isIgnoreIngredient()) {
							fullIngredients.add(ingredient);
						}
					}
				} else {
					fullIngredients = new ArrayList<>();
				}
				removeHiddenIngredients();
				ingredientAdapter.setIngredients(getUnusedIngredientsList(instructionAdapter.getInstructions()));
				BrownieButton controllerButton = (BrownieButton) uiAdapter.getUiButton(macAddress);
				if (controllerButton == null) {
					LAP.log(TAG, "onConfigUpdate", "Button/Controller being configured is removed. Closing");
					onBackPressed();
					return;
				}
				// When specialEquals matches the baseline, only a changed name is taken over and
				// the working copy keeps its edits.
				if (baselineController.specialEquals(controllerButton)) {
					if (baselineController.getName() != null && !baselineController.getName().equalsIgnoreCase(controllerButton.getName())) {
						controllerName = controllerButton.getName().toUpperCase();
						titleBar.setTitle(controllerName);
						baselineController.setName(controllerName);
						controller.setName(controllerName);
					}
					return;
				}
				// Otherwise both copies are replaced from the stored button, discarding edits not
				// yet saved, and each initialized page reloads through onConfigChanged before the
				// current page is rebound.
				controller = (BrownieButton) controllerButton.deepClone();
				baselineController = (BrownieButton) controllerButton.deepClone();
				if (instructionAdapter == null) {
					// Screen is not yet fully setup. Don't have to update anything.
					LAP.log(TAG, "onConfigUpdate", "screen not yet initialized");
					return;
				}
				int pageCount = pagerAdapter.getCount();
				for (int i = 0; i < pageCount; i++) {
					IRecipeFragment recipeFragment = (IRecipeFragment) pagerAdapter.getItem(i);
					if (recipeFragment.isInitialized()) {
						recipeFragment.onConfigChanged();
					}
				}
				setCurrentPageIndex(prevPageIndex);
			}
		} else if (requestCode == MY_DEVICE_INFO) {
			if (resultCode == RESULT_OK) {
				ApplicationManager.getInstance().getAccountPreference().setPreference("my_devices_coaching_done", true);
				onDiscoverDevices();
			}
		}
	}
	/**
	 * Posted through handler so the save runs after the current callback and list update have
	 * returned.
	 */
	private final Runnable saveRecipe = new Runnable() {
		@Override
		public void run() {
			if(isRecipeModified) {
				saveRecipe();
			}else{
				onBackPressed();
			}
		}
	};

	/**
	 * Test-and-clear under the lock, so a pending drop is replayed once, outside the lock, with
	 * the coordinates saved when it was deferred.
	 */
	private void checkCallOnComplete() {
		boolean callingOnCompleteDragIngredient = false;
		synchronized (callOnComplete) {
			if (callOnComplete) {
				callingOnCompleteDragIngredient = true;
				callOnComplete = false;
			}
		}
		if (callingOnCompleteDragIngredient) {
			LAP.log(TAG, "checkCallOnComplete", "requires Call");
			onCompleteDropIngredient(compX, compY);
		}
	}

	/**
	 * List animation callbacks act as the retry points for a deferred drop.
	 */
	@Override
	public void onItemMoved(int fromitem, int toItem) {
		LAP.log(TAG, "onItemMoved", "from=" + fromitem + "; to=" + toItem);
		checkCallOnComplete();
	}

	@Override
	public void onItemAdded(int at) {
		LAP.log(TAG, "onItemAdded", "at=" + at);
		// The new view is highlighted only when it is at the placeholder index and a group target
		// is active.
		InstructionView instructionView = (InstructionView) instructionListView.getViewByPosition(at);
		instructionView.highlightGroupItem(addedInstructionPosition == at && isGroupItem);
		isRecipeModified = true;
		checkCallOnComplete();
	}

	/**
	 * Three outcomes: after a grouped drop, the pending flag finishes through
	 * afterAnimIngredientToPos; during a drop-outside removal, a deferred drop is retried and
	 * callOnCancel ends the drag; outside drag mode the removal was a user deletion and its
	 * ingredients return to the strip.
	 */
	@Override
	public void onItemRemoved(int at, Object item) {
		LAP.log(TAG, "onItemRemoved", "at=" + at + "; isIngredientDragMode=" + isIngredientDragMode);
		isRecipeModified = true;
		if (isIngredientDragMode) {
			if (isAnimIngredientToPosPending) {
				isAnimIngredientToPosPending = false;
				afterAnimIngredientToPos();
			} else {
				checkCallOnComplete();
				if (callOnCancel) {
					callOnCancel = false;
					onCancelDropIngredient();
				}
			}
		} else {
			onInstructionDeleted((UIInstruction) item);
		}
	}

	@Override
	public void onItemChanged(int at) {
		// Not used for now
	}

	/**
	 * Scrolling is another point at which a deferred drop or a pending cancel is carried out.
	 */
	@Override
	public void onScrollComplete() {
		LAP.log(TAG, "onScrollComplete", "in");
		if (isIngredientDragMode) {
			LAP.log(TAG, "onScrollComplete", "isIngredientDragMode=" + isIngredientDragMode);
			checkCallOnComplete();
			if (callOnCancel) {
				callOnCancel = false;
				onCancelDropIngredient();
			}
		}
	}

	@Override
	public boolean canOperateInstruction(int position) {
		// Do not allow to the following:
		//  - an delete instruction
		//  - expanded mode to be changed when interacting with the instruction
		return !isInstructionGestureInProgress // We are not in instruction drag state
			&& !isIngredientDragMode // We are not in ingredient drag state
			&& !isInternalAnimInProgress; // We are not in an internal transition
	}

	/**
	 * Tracked so canOperateInstruction refuses other operations while a gesture on an instruction
	 * runs.
	 */
	@Override
	public void onGesture(int position, boolean gestureInProgress) {
		isInstructionGestureInProgress = gestureInProgress;
	}

	@Override
	public void onInstructionNameChanging(int position) {
		isRecipeModified = true;
		enableInteraction(true, true);
	}

	/**
	 * Ends group-name editing: resets the edit index, lifts the block and posts the save.
	 */
	@Override
	public void onInstructionNameChanged(int position) {
		isRecipeModified = true;
		groupNameEditPosition = -1; // Reset state after Edit mode complete
		enableInteraction(true, true);
		handler.post(saveRecipe);
	}

	/**
	 * Blocks the whole screen, title bar included, while a group name is edited; isItemInEditMode
	 * and isItemEditModeClearName report this position back to the list's views.
	 */
	@Override
	public void onGroupNameEditMode(int position, boolean clearName) {
		LAP.log(TAG, "onGroupNameEditMode", "position=%d", position);
		groupNameEditPosition = position;
		groupNameClearOnEditMode = clearName;
		enableInteraction(false, true);
	}

	@Override
	public boolean isItemInEditMode(int position) {
		LAP.log(TAG, "isItemInEditMode", "groupNameEditPosition=%d; position=%d", groupNameEditPosition, position);
		return groupNameEditPosition == position;
	}

	@Override
	public boolean isItemEditModeClearName(int position) {
		return groupNameEditPosition == position ? groupNameClearOnEditMode : false;
	}


	/**
	 * Shows the recipe explanation screen on first use, then converts the current page's
	 * instructions when the type changes: type 0 rebuilds them as toggle instructions, any other
	 * value as set-state instructions.
	 */
	@Override
	public void setSelectedRecipeType(int recipeType) {
		boolean isAdvanceModeAlreadyShown = ApplicationManager.getInstance().getAccountPreference().getPreference("advance_mode_done", false);
		if (!isAdvanceModeAlreadyShown) {
			ApplicationManager.getInstance().getAccountPreference().setPreference("advance_mode_done", true);
			Intent intent = LearnMoreAboutRecipeActivity.getStartIntent(this, theme.getFontColor(), theme.getBgColor(), theme.isLightTheme());
			startActivity(intent);
		}

		// Unchanged type does nothing. Otherwise the stored recipe for the current code is taken
		// from the fragment if missing, and its type is set.
		if (this.recipeType != recipeType) {
			this.recipeType = recipeType;
			instructionAdapter.setRecipeType(recipeType);
			IRecipeFragment storedRecipeFragment = (IRecipeFragment) pagerAdapter.getItem(prevPageIndex);
			String currentCode = storedRecipeFragment.getRecipeCode();
			UIRecipe uiRecipe = controller.getRecipe(currentCode);
			if (uiRecipe == null) {
				uiRecipe = storedRecipeFragment.getRecipe();
				controller.setRecipe(currentCode, uiRecipe);
			}
			uiRecipe.setType(recipeType);
			isRecipeModified = true;

			ArrayList<UIInstruction> instructions = instructionAdapter.getInstructions();
			if (instructions != null) {
				// i tracks the for-each position so each instruction can be replaced with
				// list.set, which does not change the list's size during iteration.
				int i = -1;
				if (recipeType == 0) {
					for (UIInstruction instruction : instructions) {
						++i;
						// Header rows and lock instructions keep their class and op when switching
						// to type 0.
						if("header".equals(instruction.toString()) || "lock".equals(instruction.getType())){
							continue;
						} else if ("media".equals(instruction.getType())) {
							HashMap<String, Object> state = instruction.getState();
							if (state.containsKey("skp")) {
								state.remove("skp");
							}
						} else if ("camera".equals(instruction.getType())) {
							// Cameras are normalized by the first key present: "nt" is replaced by
							// "on" 1; "rec" and "dur" are removed and "on" set to 1; "pm" is set
							// to 1; otherwise an existing "on" is set to 1.
							Integer ON = new Integer(1);
							HashMap<String, Object>  state = instruction.getState();
							if (state.containsKey("nt")) {
								state.remove("nt");
								state.put("on", ON);
							} else if (state.containsKey("rec")) {
								state.remove("rec");
								state.remove("dur");
								state.put("on", ON);
							} else if (state.containsKey("pm")) {
								state.put("pm", ON);
							} else if (state.containsKey("on")) {
								state.put("on", ON);
							}
						} else if("cover".equals(instruction.getType())){
							// Covers of the "hdoug" plugin are left as they are; other covers with
							// position 0 get the default cover position.
							if("hdoug".equalsIgnoreCase(instruction.getGrp().get(0).getPlugin())) {
								continue;
							}
							HashMap<String, Object> state = instruction.getState();
							if(((Integer) state.get("pos")==0)){
								state.put("pos",AppConstant.COVER_LUTRON_DEFAULT);
							}
						} else if ("hhub".equals(instruction.getType())) {
							HashMap<String, Object> state = instruction.getState();
							// An hhub instruction with no scene id, or one UIAdapter does not
							// know, is left unconverted; a scene with a "set" capability is marked
							// start-only and also left unconverted.
							String sceneId = (String) state.get("scn");
							if (TextUtils.isEmpty(sceneId)) {
								continue;
							}
							UIScene uiScene = uiAdapter.getUiScene(sceneId);
							if (uiScene == null) {
								continue;
							}
							if (uiScene.getCapabilities().containsKey("set")) {
								instruction.setStartOnlyActivity(true);
								continue;
							}
						}
						// Everything reaching here becomes a toggle: op "tog", "on" forced to 1
						// except for cameras, and the instruction replaced by a
						// UIToggleInstruction copy at the same index.
						instruction.setOp("tog");
						HashMap<String, Object> state = instruction.getState();
						if (state != null && !"camera".equals(instruction.getType())) {
							Integer ON = new Integer(1);
							state.put("on", ON);
						}
						UIToggleInstruction toggleInstruction = new UIToggleInstruction();
						toggleInstruction.copy(instruction);
						instructions.set(i, toggleInstruction);
					}
				}
				else {
					// For any non-zero type every instruction except header rows becomes a
					// UISetStateInstruction with op "set"; "on" is forced to 1 except for cameras
					// and locks.
					for (UIInstruction instruction : instructions) {
						++i;
						if("header".equals(instruction.toString())){
							continue;
						} else if ("hhub".equals(instruction.getType())) {
							HashMap<String, Object> state = instruction.getState();
							String sceneId = (String) state.get("scn");
							if (!TextUtils.isEmpty(sceneId)) {
								UIScene uiScene = uiAdapter.getUiScene(sceneId);
								if (uiScene!= null && uiScene.getCapabilities().containsKey("set")) {
									instruction.setStartOnlyActivity(true);

								}
							}
						}
						instruction.setOp("set");
						HashMap<String, Object> state = instruction.getState();
						if (state != null && !"camera".equals(instruction.getType()) && !"lock".equals(instruction.getType())) {
							Integer ON = new Integer(1);
							state.put("on", ON);
						}
						UISetStateInstruction setStateInstruction = new UISetStateInstruction();
						setStateInstruction.copy(instruction);
						LAP.log(TAG,"setSelectedRecipeType", "instruction: "+instruction);
						instructions.set(i, setStateInstruction);
					}
				}

			}


			// Views are redrawn from the converted list, then the save is posted.
			instructionAdapter.notifyDataSetChanged();
			handler.post(saveRecipe);
		}
	}

	/**
	 * onInstructionDeleted clears this mode again once the deletion has gone through.
	 */
	@Override
	public void onInstructionPreDelete(int position) {
		// Mark an internal animation as running while the instruction is deleted.
		setInternalAnimMode(true, true);
		LAP.log(TAG, "onInstructionPreDelete", "set isInternalAnimInProgress to true");
	}
	@Override
	public void onInstructionDelete(int position, UIInstruction instruction, ObjectAnimator objectAnimator, Runnable endAction) {
		LAP.log(TAG, "onInstructionDelete", "set isInternalAnimInProgress to false");
		instructionListView.removeItem(position, instruction, objectAnimator, endAction);
	}

	/**
	 * Camera, cover, hhub and media clicks slide the ingredient section away and then open a
	 * full-screen fragment; lamp clicks may open the color fragment; lock clicks toggle in place.
	 * Other types only close title editing.
	 */
	@Override
	public void onInstructionClicked(final int position, final UIInstruction instruction) {
		ddcInstruction = instruction;
		String instructionType = instruction.getType();
		hideKeyboard();
		titleBar.unFocusEditTextTitle();
		titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
		switch (instructionType) {
			case "camera":
			case "cover":
			case "hhub":
			case "media": {
				titleBar.disableEditTextTitle();
				View view = instructionListView.getViewByPosition(position);
				// Kept for getInstructionPosY, which the opened fragment can query.
				selectedInstructionPosY = (int) view.getY();
				int translation = ingredientSection.getHeight();
				ObjectAnimator animator = ObjectAnimator.ofFloat(ingredientSection, "translationY", 0f, translation);
				animator.setDuration(INGREDIENT_RESIZE_FADE_TIME);
				animator.addListener(new AnimListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						showFullScreenDDC();
						// The fragment is chosen by the plugin of the first grouped ingredient,
						// then by camera type; every other case opens the gateway scenes fragment.
						if (instruction.getGrp().get(0).getPlugin().equalsIgnoreCase("hdoug")) {
							showHunterDouglasSceneFragment(position, instruction);
						} else if (instruction.getGrp().get(0).getPlugin().equalsIgnoreCase("caseta")) {
							showShadeLevelFragment(position, instruction);
						} else if (instruction.getType().equalsIgnoreCase("camera")) {
							showCameraSceneFragment(position, instruction);
						} else {
							showGatewayScenesFragment(position, instruction);
						}
					}
				});
				animator.start();
				break;
			}
			case "lamp":
				DDCHelper helper = new DDCHelper();
				// A lamp opens the color fragment only when DDCHelper reports light attributes;
				// otherwise the click does nothing more.
				if (helper.hasLightAttributesMethod(instruction)) {
					titleBar.disableEditTextTitle();
					titleBar.setTitleColor(ContextCompat.getColor(this, R.color.white)).setBackgroundColor(ContextCompat.getColor(this, R.color.lightBlack));
					titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
					titleBar.setRightResource(R.drawable.checkmark_icon, onRightResourceClick);
					fullScreenDDC.setVisibility(View.VISIBLE);
					ColorControlFragment colorControlFragment = ColorControlFragment.newInstance(recipeType, position, instruction);
					titleBar.setTitleBarTextLength(30);
					// Tag and back-stack name "ColorControlFragment" are what navigateToBackStack
					// and onNavigateToScenesFragment pop by.
					getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, colorControlFragment, "ColorControlFragment").addToBackStack("ColorControlFragment").commit();
					iRecipeDevice = colorControlFragment;
					recipeContainer.setVisibility(View.GONE);
				}
				break;
			case "lock": {
				titleBar.disableEditTextTitle();
				HashMap<String, Object> state = instruction.getState();
				// Flips "on" between 1 and 0 in place and saves without opening a fragment; any
				// value other than 1 becomes 1.
				Integer isOn = (Integer) state.get("on");
				if (isOn.intValue() == 1) {
					state.put("on", 0);
				} else {
					state.put("on", 1);
				}
				isRecipeModified = true;
				instructionListView.changeItem(position, instruction);
				handler.post(saveRecipe);
				break;
			}
		}
		LAP.log(TAG, "onInstructionClicked", "in");
	}

	@Override
	public void onIngredientDeletedFromInstruction(int position, UIIngredient ingredient) {
		isRecipeModified = true;
		// Ignore ingredients never return to the strip; others are appended at its end.
		if (!ingredient.isIgnoreIngredient()) { // Skip adding an ignore Ingredient to the pool
			ingredientAdapter.addItemAt(ingredientAdapter.getItemCount(), ingredient);
		}
		handler.post(saveRecipe);
	}

	@Override
	public void onIngredientCommand(String command) {
		// No command handling supported
	}


	@Override
	public void onInstructionAnimationStateChange(int position, boolean isAnimating) {
		setInternalAnimMode(isAnimating, true);
		LAP.log(TAG, "onInstructionAnimationStateChange", "set isInternalAnimInProgress to %b", isAnimating);
	}

	/**
	 * Switches the title bar to the dark full-screen style, with close on the left and a check
	 * mark on the right wired to onPartialDDCClose.
	 */
	private void showFullScreenDDC() {
		hideKeyboard();
		titleBar.setTitleColor(ContextCompat.getColor(this, R.color.white)).setBackgroundColor(ContextCompat.getColor(this, R.color.lightBlack));
		titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
		titleBar.setRightResource(R.drawable.checkmark_icon, onPartialDDCRightResourceClick);
		titleBar.setTitleBarTextLength(30);
		fullScreenDDC.setVisibility(View.VISIBLE);
	}

	/**
	 * The full-screen fragments all share back-stack name "FullScreenDDC", so navigateToBackStack
	 * removes whichever one is shown with a single inclusive pop.
	 */
	private void showGatewayScenesFragment(int position, UIInstruction instruction) {
		GatewaySceneFragment gatewaySceneFragment = GatewaySceneFragment.newInstance(recipeType, position, instruction);
		getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, gatewaySceneFragment, "FullScreenDDC").addToBackStack("FullScreenDDC").commit();
		iRecipeDevice = gatewaySceneFragment;
		recipeContainer.setVisibility(View.GONE);
	}

	private void showCameraSceneFragment(int position, UIInstruction instruction) {
		CameraOptionsFragment cameraOptionsFragment = CameraOptionsFragment.newInstance(recipeType, position, instruction);
		getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, cameraOptionsFragment, "FullScreenDDC").addToBackStack("FullScreenDDC").commit();
		iRecipeDevice = cameraOptionsFragment;
		recipeContainer.setVisibility(View.GONE);
	}

	private void showShadeLevelFragment(int position, UIInstruction instruction) {
		ShadeLevelFragment shadeLevelFragment = ShadeLevelFragment.newInstance(recipeType, position, instruction);
		getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, shadeLevelFragment, "FullScreenDDC").addToBackStack("FullScreenDDC").commit();
		iRecipeDevice = shadeLevelFragment;
		recipeContainer.setVisibility(View.GONE);
	}

	private void showHunterDouglasSceneFragment(int position, UIInstruction instruction) {
		HunterDouglasSceneFragment hunterDouglasSceneFragment = HunterDouglasSceneFragment.newInstance(recipeType, position, instruction);
		getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, hunterDouglasSceneFragment, "FullScreenDDC").addToBackStack("FullScreenDDC").commit();
		iRecipeDevice = hunterDouglasSceneFragment;
		recipeContainer.setVisibility(View.GONE);
	}

	/**
	 * Restores the title bar and recipe views; the ingredient section slides back only when asked,
	 * matching the slide-out done in onInstructionClicked.
	 */
	private void hideFullScreenDDC(FragmentManager fragmentManager, boolean hasPrevFragment) {
		titleBar.setTitle(controllerName).setTitleColor(instructionFontColor).setBackgroundColor(controllerColor);
		titleBar.setLeftResource(-1, null);
		titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
		titleBar.enableEditTextTitle(onTitleChangeListener, titleImeBackListener, upperCaseTextWatcher);
		partialScreenDDC.setVisibility(View.GONE);
		fullScreenDDC.setVisibility(View.GONE);
		recipeContainer.setVisibility(View.VISIBLE);
		content.setVisibility(View.VISIBLE);
		if (hasPrevFragment) {
			animIngredientShow();
		}
	}

	/**
	 * A duplicate name stops the close; otherwise saveChanges sends the analytics event and the
	 * screen shrinks back.
	 */
	private View.OnClickListener onCloseManageRecipe = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LAP.log(TAG, "onCloseManageRecipe:onClick", "in");
			checkButtonNameChanged();
			if (isButtonNameChanged) {
				checkAndUpdateButtonName();
			}
			if (!isButtonNameAlreadyExists) {
				saveChanges();
				exitWithAnimations();
			}
		}
	};

	private View.OnClickListener onPartialDDCRightResourceClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LAP.log(TAG, "onPartialDDCLeftResourceClick:onClick", "in");
			onPartialDDCClose();
		}
	};

	private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LAP.log(TAG, "onLeftResourceClick:onClick", "in");
			// The fragment may veto closing through canClose; with no fragment recorded, back
			// proceeds.
			if (iRecipeDevice == null || iRecipeDevice.canClose()) {
				onBackPressed();
			}
		}
	};

	private View.OnClickListener onRightResourceClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Lamp path: the fragment writes its changes into the instruction, the save is posted
			// and back pops the fragment.
			iRecipeDevice.updateInstructions();
			isRecipeModified = true;
			handler.post(saveRecipe);
			onBackPressed();
		}
	};

	private void onPartialDDCClose() {
		// isRecipeModified is not set here, so unless an earlier edit is pending, the posted
		// runnable takes its onBackPressed branch, which pops the fragment; a fragment refusing
		// canClose keeps it open.
		if (iRecipeDevice.canClose()) {
			iRecipeDevice.updateInstructions();
			handler.post(saveRecipe);
		}
	}

	@Override
	public void finish() {
		// Zero transition animations, since exitWithAnimations has already shrunk the window back
		// onto the item.
		super.finish();
		overridePendingTransition(0, 0);
	}
	/**
	 * Starts the content scaled and shifted onto the item rect and animates it to full size in 100
	 * ms, pivoting at the top-left so the offsets apply unscaled.
	 */
	private void runEnterAnimation() {
		rootView.setPivotX(0);
		rootView.setPivotY(0);
		rootView.setScaleX(widthScale);
		rootView.setScaleY(heightScale);
		rootView.setTranslationX(leftDelta);
		rootView.setTranslationY(topDelta);
		fillBlock.setBackgroundColor(controllerColor);
		// fillBlock, drawn in the overlay in the button color, fades out over the same 100 ms,
		// hiding the content while it scales up.
		root.getOverlay().add(fillBlock);
		rootView.animate()
				.setDuration(100)
				.scaleX(1).scaleY(1)
				.translationX(0).translationY(0)
				.setInterpolator(new DecelerateInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
					}
				});
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(fillBlock, "alpha", 0f);
		objectAnimator.setDuration(100);
		objectAnimator.start();
		// Both end and cancel continue to setPostAnimation, so the screen is set up even if the
		// fade is cut short.
		objectAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				setPostAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				setPostAnimation();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {}

			@Override
			public void onAnimationStart(Animator animator) {}
		});
	}
	/**
	 * Posted so the pager is laid out before computeSize reads its bounds. Page 0 is bound
	 * directly because selecting the already-current item does not call onPageSelected.
	 */
	private void setPostAnimation() {
		root.getOverlay().remove(fillBlock);
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				computeSize();
				viewPager.setCurrentItem(0);
				setCurrentPageIndex(0);
			}
		});
	}
	/**
	 * Reverse of the enter animation over 150 ms; content and title are hidden first so only the
	 * colored shell shrinks, and finish runs in the end action.
	 */
	private void exitWithAnimations() {
		if (rootView != null) {
			if (recipeContainer != null)
				recipeContainer.setVisibility(View.INVISIBLE);
			if (titleBar != null) {
				titleBar.setVisibility(View.INVISIBLE);
			}
			rootView.setPivotX(0);
			rootView.setPivotY(0);
			rootView.animate()
					.setDuration(150)
					.scaleX(widthScale).scaleY(heightScale)
					.translationX(leftDelta).translationY(topDelta)
					.setInterpolator(new AccelerateInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
		} else {
			finish();
		}
		// The fade to 25% alpha runs alongside the shrink for the same 150 ms.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rootView, "alpha", 1.0f, 0.25f);
		objectAnimator.setDuration(150);
		objectAnimator.start();
	}

	/**
	 * With fragments on the back stack, saveChanges queues their pop; popBackStack is
	 * asynchronous, so the count is still above zero here and the screen stays open.
	 */
	@Override
	public void onBackPressed() {
		saveChanges();
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			exitWithAnimations();
		}
	}

	/**
	 * With fragments shown, closes them and redraws the list; otherwise builds the exit event,
	 * where timeInScreenMS is exit minus creation time and the save span comes from the counters
	 * saveRecipe keeps.
	 */
	private void saveChanges(){
		hideKeyboard();
		FragmentManager fragmentManager = getSupportFragmentManager();
		LAP.log(TAG, "onBackPressed", "backstackCount=" + fragmentManager.getBackStackEntryCount());
		if (fragmentManager.getBackStackEntryCount() > 0) {
			navigateToBackStack(fragmentManager);
			instructionAdapter.notifyDataSetChanged();
		} else {
			long pageExitTime = System.currentTimeMillis();
			JSONObject event = new JSONObject();
			try {
				event.put("MACAddress", macAddress);
				event.put("noOfChanges", noOfChanges);
				event.put("timeInScreenMS", pageExitTime - pageCreateTime);
				event.put("timeBetweenFirstAndLastSaveMS", lastSaveTime - firstSaveTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LAP.event(TAG, "onBackPressed", getString(R.string.event_manage_recipe), event);

		}
	}

	/**
	 * Replaces the color fragment with the scenes fragment; the title's plugin name comes from the
	 * first grouped ingredient, and stays null for plugins other than the two listed.
	 */
	@Override
	public void onNavigateToScenesFragment(int position, UIInstruction currentInstructions) {
		getSupportFragmentManager().popBackStack("ColorControlFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		titleBar.setTitleBarTextLength(30);
		String pluginName = null;
		if (currentInstructions.getGrp().get(0).getPlugin().equalsIgnoreCase("hue")) {
			pluginName = getString(R.string.hue_plugin);
		} else if (currentInstructions.getGrp().get(0).getPlugin().equalsIgnoreCase("insteon")) {
			pluginName = getString(R.string.insteon_plugin);
		}
		titleBar.setTitle(getString(R.string.select_hue_scenes,pluginName).toUpperCase()).setTitleColor(ContextCompat.getColor(this,R.color.white)).setBackgroundColor(ContextCompat.getColor(this,R.color.lightBlack));
		titleBar.setLeftResource(R.drawable.back_icon,onLeftResourceClick);
		titleBar.setRightResource(-1, null);
		// Added under back-stack name "ImportScenesFragment", distinct from its tag; the lamp case
		// in navigateToBackStack removes it with a plain pop.
		ScenesFragment scenesFragment = new ScenesFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.manage_recipe_full_ddc_placeholder, scenesFragment, "ScenesFragment").addToBackStack("ImportScenesFragment").commit();
		iRecipeDevice = scenesFragment;
		scenesFragment.setInstructions(recipeType, position, currentInstructions);
	}

	/**
	 * Camera, cover, hhub and media pop the shared full-screen entry and slide the ingredients
	 * back; lamp pops up to the color fragment, restores the title bar, then pops once more to
	 * also drop a scenes fragment opened after it.
	 */
	private void navigateToBackStack(FragmentManager fragmentManager) {
		String instructionType = ddcInstruction.getType();
		switch (instructionType) {
			case "camera":
			case "cover":
			case "hhub":
			case "media":
				fragmentManager.popBackStack("FullScreenDDC", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				hideFullScreenDDC(fragmentManager, true);
				break;
			case "lamp":
				fragmentManager.popBackStack("ColorControlFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				titleBar.setTitle(controllerName).setTitleColor(instructionFontColor).setBackgroundColor(controllerColor);
				titleBar.setLeftResource(-1, null);
				titleBar.setRightResource(theme.isLightTheme() ? R.drawable.checkmark_icon_dark : R.drawable.checkmark_icon, onCloseManageRecipe);
				titleBar.enableEditTextTitle(onTitleChangeListener, titleImeBackListener, upperCaseTextWatcher);
				fragmentManager.popBackStack();
				fullScreenDDC.setVisibility(View.GONE);
				recipeContainer.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Mirrors the MY_DEVICE_MANUAL branch of onActivityResult, except that fullIngredients keeps
	 * ignore ingredients here and the strip is not refreshed.
	 */
	private void onConfigUpdate() {
		LAP.log(TAG, "onConfigUpdate", "instructionAdapter=" + instructionAdapter);

		uiAdapter = UIAdapter.getInstance();

		if (uiAdapter.getUiIngredients() != null) {
			fullIngredients = new ArrayList<>(uiAdapter.getUiIngredients());
		} else {
			fullIngredients = new ArrayList<>();
		}
		removeHiddenIngredients();
		BrownieButton controllerButton = (BrownieButton) uiAdapter.getUiButton(macAddress);
		if (controllerButton == null) {
			LAP.log(TAG, "onConfigUpdate", "Button/Controller being configured is removed. Closing");
			onBackPressed();
			return;
		}
		if (baselineController.specialEquals(controllerButton)) {
			if (baselineController.getName() != null && !baselineController.getName().equalsIgnoreCase(controllerButton.getName())) {
				controllerName = controllerButton.getName().toUpperCase();
				titleBar.setTitle(controllerName);
				baselineController.setName(controllerName);
				controller.setName(controllerName);
			}
			return;
		}
		controller = (BrownieButton) controllerButton.deepClone();
		baselineController = (BrownieButton) controllerButton.deepClone();
		if (instructionAdapter == null) {
			// Screen is not yet fully setup. Don't have to update anything.
			LAP.log(TAG, "onConfigUpdate", "screen not yet initialized");
			return;
		}
		int pageCount = pagerAdapter.getCount();
		for (int i = 0; i < pageCount; i++) {
			IRecipeFragment recipeFragment = (IRecipeFragment) pagerAdapter.getItem(i);
			if (recipeFragment.isInitialized()) {
				recipeFragment.onConfigChanged();
			}
		}
		setCurrentPageIndex(prevPageIndex);
	}

	/**
	 * Inserts the placeholder instruction shown while dragging; the false argument leaves its
	 * ingredient group empty.
	 */
	private void addInstruction(int addPos) {
		boolean hasIngrdient = true;
		UIInstruction newInstruction = getInstructionFromIngredient(selectedIngredientView.getIngredient(), !hasIngrdient);
		instructionListView.addItem(addPos, newInstruction);
	}

	/**
	 * Builds a new instruction for one ingredient, choosing its class, default state and, when
	 * copyIngredient is true, its group and scene.
	 */
	private UIInstruction getInstructionFromIngredient(UIIngredient ingredient, boolean copyIngredient) {
		String type = ingredient.getType();
		HashMap<String, Object> stateMap;
		UIInstruction instruction;
		if (type.equals("lock")) {
			instruction = new UISetStateInstruction();
		} else if (type.equals("cover") && ingredient.getPlugin().equals("hdoug")) {
			instruction = new UISetStateInstruction();
		} else if (recipeType == 1) {
			instruction = new UISetStateInstruction();
		} else {
			instruction = new UIToggleInstruction();
			((UIToggleInstruction) instruction).setOffState(null);
		}
		stateMap = new HashMap<>();

		switch (type) {
			case "lamp":
				// A lamp whose capabilities hold "brt" 1 and "hue" 0 gets state {bt: default
				// brightness, on: 1}; "hue" 1 also adds the default hue and saturation.
				HashMap<String, Object> caps = ingredient.getCapabilities();
				if (caps.containsKey("brt") && 1 == (Integer) caps.get("brt")) {
					stateMap.put("bt", AppConstant.BRIGHTNESS_DEFAULT);
				}
				if (caps.containsKey("hue") && 1 == (Integer) caps.get("hue")) {
					stateMap.put("hue", AppConstant.HUE_DEFAULT);
					stateMap.put("sat", AppConstant.SAT_DEFAULT);
				}
				break;
		}

		// "on" is set to 1 for every type after the per-type defaults.
		stateMap.put("on", new Integer(1));
		instruction.setState(stateMap);
		instruction.setType(type);
		ArrayList<UIIngredient> groupedList = new ArrayList<>(1);
		if (copyIngredient) {
			groupedList.add(ingredient);
			if (ingredient.getType().equalsIgnoreCase("hhub")) {
				// getUIScene may return a new set-state instance, so its result replaces
				// instruction.
				instruction = getUIScene(ingredient, instruction);
			} else if (ingredient.getType().equalsIgnoreCase("cover")) {
				getUISceneForCovering(ingredient, instruction);
			}
		}
		instruction.setGrp(groupedList);
		return instruction;
	}
	/**
	 * Uses only the first scene the iterator yields for the ingredient's gateway; with none, the
	 * instruction is returned unchanged. A scene with a "set" capability turns it into a
	 * start-only set-state copy, and "scn" is set to the scene id.
	 */
	private UIInstruction getUIScene(UIIngredient ingredient, UIInstruction instruction) {
		Iterator<UIScene> uiSceneIterator = uiAdapter.getUiScenes(ingredient.getGatewayId());
		if (uiSceneIterator.hasNext()) {
			UIScene uiScene = uiSceneIterator.next();
			if (uiScene.getCapabilities().containsKey("set")) {
				UISetStateInstruction setStateInstruction = new UISetStateInstruction();
				setStateInstruction.copy(instruction);
				setStateInstruction.setStartOnlyActivity(true);
				instruction = setStateInstruction;
			}
			if (instruction.getState() == null) {
				instruction.setState(new HashMap<String, Object>(1));
			}
			instruction.getState().put("scn", uiScene.getSceneId());
		}
		return instruction;
	}
	/**
	 * "hdoug" covers take the first scene of the alphabetical list built by DDCHelper; other
	 * covers get "on" 1 and the default cover position.
	 */
	private void getUISceneForCovering(UIIngredient ingredient, UIInstruction instruction) {
		if (ingredient.getPlugin().equalsIgnoreCase("hdoug")) {
			UIScene uiScene = DDCHelper.getUIScenesWithAlphabetic(uiAdapter.getUiScenes(ingredient.getGatewayId())).get(0).getUIScene();
			if (uiScene.getCapabilities().containsKey("set")) {
				UISetStateInstruction setStateInstruction = new UISetStateInstruction();
				setStateInstruction.copy(instruction);
				setStateInstruction.setStartOnlyActivity(true);
				instruction = setStateInstruction;
			}
			if (instruction.getState() == null) {
				instruction.setState(new HashMap<String, Object>(1));
			}
			HashMap<String, Object> state = instruction.getState();
			state.put("on", new Integer(1));
			state.put("scn", uiScene.getSceneId());
		}else{
			if (instruction.getState() == null) {
				instruction.setState(new HashMap<String, Object>(2));
			}
			HashMap<String, Object> state = instruction.getState();
			state.put("on", new Integer(1));
			state.put("pos", AppConstant.COVER_LUTRON_DEFAULT);
		}
	}

	/**
	 * Starts a drag for the strip item at position: ignored while a drag runs or for an index
	 * outside the adapter. The item is hidden with alpha 0 while a floating label takes its place.
	 */
	private void onIngredientSelected(int position) {
		if (isIngredientDragMode) {
			return;
		}

		if (position == -1 || ingredientAdapter.getItemCount() <= position) {
			LAP.log(TAG, "onIngredientSelected", "invalid ingredient position " + position + ". Ignore");
			return;
		}

		IngredientView selectedIngredient = ((IngredientAdapter.IngredientHolder) ingredientListView.findViewHolderForAdapterPosition(position)).ingredientView;
		selectedIngredientPosition = position;
		selectedIngredientView = selectedIngredient;
		createDraggableIngredient(selectedIngredient);
		selectedIngredient.setAlpha(0f); //Make the ingredient view invisible in the IngredientAdapter.
		setIngredientDragMode(true);
		firstOnCompleteCall = true;
		LAP.log(TAG, "onIngredientSelected",
				"position="+position+
				"; ingredientId="+selectedIngredientView.getIngredient().getIngredientId()+
				"; name="+selectedIngredientView.getIngredient().getName());
		LAP.log(TAG, "onIngredientSelected", "setting isInIngredientDragMode to true");
	}

	/**
	 * Maps a screen point to an insert index. With the list at y 200, a touch at y 150 gives the
	 * first visible index; below the items, size when no placeholder exists yet, else size - 1,
	 * since the placeholder already sits last: 4 items give 3.
	 */
	private int getNewInstructionPosition(int X, int Y) {
		int x = X - instructionListX;
		int y = Y - instructionListY;
		int size = instructionAdapter.getCount();
		if (size == 0) { // first time
			return 0;
		}
		int layoutPos = instructionListView.pointToPosition(x, y);
		String debugInfo = "size="+size+", layoutPos="+layoutPos;
		// Above the list: first visible item; below the list: the end of the list
		int newPos = (layoutPos == AnimatedListView.INVALID_POSITION) ? ((Y < instructionListY) ? instructionListView.getFirstVisiblePosition() : ((addedInstructionPosition == -1) ? size : size-1)) : layoutPos;
		if (newPos == -1) {
			newPos = 0;
		}
		debugInfo += "; newPos="+newPos+"; addedInstructionPosition="+addedInstructionPosition;
		return newPos;
	}
	/**
	 * Removes the highlight from the current group target and forgets it; does nothing when none
	 * is set.
	 */
	private void unGroup() {
		if (isGroupItem) {
			InstructionView groupItemView = (InstructionView) instructionListView.getViewByPosition(groupedPosition);
			groupItemView.highlightGroupItem(false);
			groupedPosition = -1;
			isGroupItem = false;
		}
	}
	/**
	 * Moves the placeholder toward the pointer, or marks a group target, and returns true when a
	 * list change was started so the caller waits for it.
	 */
	private boolean placeIngredient(int dragX, int dragY) {
		int newInstPos = getNewInstructionPosition(dragX, dragY);
		// To reduce the number of lines displayed when you are receiving small increments in position shift
		// only when you receive big changes that you print the log.
		if (newInstPos != addedInstructionPosition) {
			LAP.log(TAG, "placeIngredient",
					"newPos=%d; addedInstructionPosition=%d;isGroupItem=%b;groupedPosition=%d",
					newInstPos, addedInstructionPosition, isGroupItem, groupedPosition);
		}

		// When you are hovering still on the same instruction position, then just return.
		if (newInstPos == addedInstructionPosition) {
			// Hovering over the placeholder's own slot drops any group target.
			if (isGroupItem) {
				unGroup();
			}
			return false; //no move
		}

		// When nothing has been added yet or the position is past the end of the list,
		// add a new instruction at that position.
		if (newInstPos == instructionAdapter.getCount() || addedInstructionPosition == -1) {
			// First placement of this drag, or a point past the last item, inserts the placeholder
			// there.
			addedInstructionPosition = newInstPos;
			LAP.log(TAG, "placeIngredient", "Adding instruction at " + addedInstructionPosition);
			addInstruction(addedInstructionPosition);
			return true;
		}

		// Current ingredient on which might be placed
		VerticalDirection verticalDir = getVerticalDirection();
		// The zone comes from the drag point relative to the top of the hovered instruction's
		// visible rect.
		UIIngredient ingredient = selectedIngredientView.getIngredient();
		InstructionView instView = (InstructionView) instructionListView.getViewByPosition(newInstPos);
		Rect namePos = new Rect();
		instView.getGlobalVisibleRect(namePos);
		int relY = dragY - namePos.top;
		InstructionView.Zone zone = instView.getZone(dragX, relY);

		// When your current new position is not right next to the added/old position then just
		// move it next to the newposition so that it can be grouped or relocated in the next
		// iteration.
		if (Math.abs(newInstPos - addedInstructionPosition) > 1) {
			// A jump of more than one slot first moves the placeholder next to the target: from 5
			// toward 2 it goes to 3, from 1 toward 4 it goes to 3.
			int targetPos;
			if (newInstPos < addedInstructionPosition) { // Moving the item up
				targetPos = newInstPos + 1;
			} else { // Moving the item down
				targetPos = newInstPos - 1;
				if (targetPos == -1) {
					targetPos = 0;
				}
			}
			if (isGroupItem) {
				LAP.log(TAG, "placeIngredient", "Un-Grouping ingredient from %d and moving it to %d ", groupedPosition, targetPos);
				unGroup();
			} else {
				LAP.log(TAG, "placeIngredient", "Place instruction adjacent to %d  at %d moving from %d ", newInstPos, targetPos, addedInstructionPosition);
			}
			int oldAddPos = addedInstructionPosition;
			addedInstructionPosition = targetPos;
			instructionListView.moveItem(oldAddPos, targetPos);
			return true;
		}

		int blankPosition = -1; //position reserved for the ingredient
		// The new position is right next to the old position then check if we can add this
		// ingredient. In case canGroup is true then update the flags
		UIInstruction inst = instView.getInstruction();
		// A groupable target: the middle zone marks it as group target; the top of the first item
		// or the bottom of the last item takes the slot instead.
		if (zone != InstructionView.Zone.Ignore && inst.canGroup(ingredient)) {
			switch (zone) {
				case Top:
					if (newInstPos == 0) { blankPosition = 0; }
					break;
				case Middle: {
					if (isGroupItem && groupedPosition == newInstPos) {
						/* No action since you are hovering over the grouped item itself */
					} else {
						unGroup();
						// Set the flag and then next iteration update the position
						isGroupItem = true;
						groupedPosition = newInstPos;
						instView.highlightGroupItem(true);
					}
					break;
				}
				case Bottom:
					if (newInstPos == instructionAdapter.getCount()-1) { blankPosition = newInstPos; }
					break;
			}
			LAP.log(TAG, "placeIngredient",
					"inside canGroup blankPosition=" + blankPosition);
		} else {
			// Not groupable: moving up over the top or middle, or down over the bottom or middle,
			// takes the hovered slot.
			if ( ((verticalDir == VerticalDirection.Up) &&
					((zone == InstructionView.Zone.Top) || (zone == InstructionView.Zone.Middle))) ||
					((verticalDir == VerticalDirection.Down) &&
					((zone == InstructionView.Zone.Bottom) || (zone == InstructionView.Zone.Middle))) ) {
				blankPosition = newInstPos;
			}
			LAP.log(TAG, "placeIngredient", "inside NOT of canGroup blankPosition=" + blankPosition);
		}

		if (blankPosition != -1) {
			if (isGroupItem) {
				LAP.log(TAG, "placeIngredient", "Edge Un-Grouping ingredient from %d and moving it to %d ", groupedPosition, blankPosition);
				unGroup();
			} else {
				LAP.log(TAG, "placeIngredient", "Place instruction at %d moving from %d ", blankPosition, addedInstructionPosition);
			}
			// The placeholder moves only when the chosen slot differs from its current one.
			if (blankPosition != addedInstructionPosition) {
				int oldAddPos = addedInstructionPosition;
				addedInstructionPosition = blankPosition;
				instructionListView.moveItem(oldAddPos, addedInstructionPosition);
				return true;
			}
		}

		return false;
	}

	/**
	 * Sizes the floating label like the item's name and keeps the finger offset. A touch at (300,
	 * 900) on a name at left 260, top 880, with a 168 px title bar gives offsets 40 and 188, so
	 * the label starts at (260, 712).
	 */
	private void createDraggableIngredient(IngredientView selectedIngredient) {
		heightOffset = titleBar.getHeight();
		hoverView.setVisibility(View.VISIBLE);
		hoverView.setText(selectedIngredient.getIngredient().getName());
		hoverView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
		hoverView.setTypeface(TypefaceHelper.getBrownTypeface(getApplicationContext(), Typeface.DEFAULT_BOLD));
		hoverView.setAllCaps(true);
		hoverView.setMaxLines(2);
		hoverView.setEllipsize(TextUtils.TruncateAt.END);
		hoverView.setTextColor(ingredientFontColor);
		Rect namePos = selectedIngredient.getNameGlobalRect();
		LayoutHelper.setSize(hoverView, namePos.width(), namePos.height());
		nameXOffset = x - namePos.left;
		nameYOffset = y - namePos.top + heightOffset;
		hoverView.setX(x - nameXOffset);
		hoverView.setY(y - nameYOffset);
		addedInstructionPosition = -1;
		isGroupItem = false;
	}

	/**
	 * The label always follows the finger; placement waits while the list animates. The label
	 * color tells strip from instruction area, and near either edge the list auto-scrolls instead
	 * of placing.
	 */
	private void onDragIngredient(int dragX, int dragY) {
		hoverView.setX(dragX - nameXOffset);
		hoverView.setY(dragY - nameYOffset);
		if (instructionListView.isInTransition()) { // List animation still in progress. Exit for now
			return;
		}
		// Adjust color based on your drag location
		if (instructionListBottom <= dragY) { // Moved to ingredient list view
			if (isDragIngredientColorSet) {
				hoverView.setTextColor(ingredientFontColor);
				isDragIngredientColorSet = false;
			}
		} else if (!isDragIngredientColorSet) { // Moved to instruction list view
			hoverView.setTextColor(instructionFontColor);
			isDragIngredientColorSet = true;
		}

		// Above the area while moving up scrolls toward the top; within the edge margin of the
		// bottom while moving down scrolls toward the bottom; placement runs only when neither
		// scroll starts.
		if ((dragY < instructionListY) &&
				(VerticalDirection.Up == getVerticalDirection()) &&
				instructionListView.smoothScroll(true)) {
			LAP.log(TAG, "onDragIngredient", "Scroll down the list to reveal items at top");
		} else if ((dragY + smoothScrollAmountAtEdge >= instructionListBottom) &&
				(VerticalDirection.Down == getVerticalDirection()) &&
				instructionListView.smoothScroll(false)) {
			LAP.log(TAG, "onDragIngredient", "Scroll up the list to reveal items at bottom");
		} else {
			placeIngredient(dragX, dragY);
		}
	}
	/**
	 * Ends a drag in any outcome: hides the label, leaves drag mode and shows the strip item
	 * again.
	 */
	private void completeDragIngredient() {
		hoverView.setVisibility(View.GONE);
		setIngredientDragMode(false);
		LAP.log(TAG, "completeDragIngredient", "setting isIngredientDragMode to false");
		selectedIngredientView.setAlpha(1f); //Make the ingredient view visible again, they may have made it invisible while dragging
		selectedIngredientView = null;
		isDragIngredientColorSet = false;
	}
	private void onCancelDropIngredient() {
		completeDragIngredient();
	}
	/**
	 * Release handling. While the list animates, the drop is stored and replayed by
	 * checkCallOnComplete.
	 */
	private void onCompleteDropIngredient(int dragX, int dragY) {
		synchronized (callOnComplete) {
			if (instructionListView.isInTransition()) { // List animation still in progress. Exit for now
				LAP.log(TAG, "onCompleteDropIngredient", "List animation still in progress. Exit for now");
				compX = dragX;
				compY = dragY;
				callOnComplete = true;
				return;
			}
		}
		// For an "hdoug" ingredient whose gateway has an empty scene list, the placeholder is
		// removed or the drag ended, and the dialog explains why.
		UIIngredient ingredient = selectedIngredientView.getIngredient();
		UIGateway uiGateway = UIAdapter.getInstance().getUiGateway(ingredient.getGatewayId());

		// For an "hdoug" ingredient whose gateway has no scenes, any placeholder is removed and a
		// dialog is shown, so no instruction is created.
		if ("hdoug".equalsIgnoreCase(ingredient.getPlugin()) &&
				uiGateway.getScenes() != null && uiGateway.getScenes().size() == 0) {
			if (addedInstructionPosition != -1) {
				removeInstruction();
			} else {
				completeDragIngredient();
			}
			showDialogForNoSceneHunterDouglas(ingredient.getName());
		} else {
			// If the height is out of the instruction list then remove the ingredient
			if (instructionListBottom <= dragY) {
				// A release over the strip removes the placeholder, whose removal callback then
				// cancels the drag, or ends the drag at once when none exists.
				if (addedInstructionPosition != -1) {
					// Since onItemRemoved will be called and depending on the group item being removed after anim completed
					// you would execute the call completeDragIngredient().

					removeInstruction();
				} else {
					completeDragIngredient();
				}
				return;
			}

			if (firstOnCompleteCall) {
				// A final placeIngredient may start a move; the drop is then deferred until the
				// list reports it.
				boolean animInProgress = placeIngredient(dragX, dragY);
				if (animInProgress) {
					synchronized (callOnComplete) {
						compX = dragX;
						compY = dragY;
						firstOnCompleteCall = false;
						callOnComplete = true;
						return;
					}
				}
			}

			animIngredientToPos();
		}
	}

	/**
	 * Removes the placeholder and sets callOnCancel, so the removal callback ends the drag through
	 * onCancelDropIngredient.
	 */
	private void removeInstruction() {
		LAP.log(TAG, "onCompleteDropIngredient", "remove from=" + addedInstructionPosition);
		UIInstruction droppedInstruction = instructionAdapter.getItem(addedInstructionPosition);
		int removeIndex = addedInstructionPosition;
		addedInstructionPosition = -1;
		if (isGroupItem) {
			unGroup();
		}
		LAP.log(TAG, "onCompleteDropIngredient", "Remove the ingredient here removeIndex=" + removeIndex);
		callOnCancel = true;
		instructionListView.removeItem(removeIndex, droppedInstruction, null, null);
	}
	/**
	 * Shown when an "hdoug" ingredient is dropped but its gateway reports no scenes.
	 */
	private void showDialogForNoSceneHunterDouglas(String hunterDouglasIngredientName){
		Spanned spanned = UiUtils.getSpannedText(getString(R.string.no_scenes_hunter_douglas, hunterDouglasIngredientName));
		dialogForNoScenesHunterDouglas = new BrownieDialog(this, new IDialogCallBack() {
			@Override
			public void triggerAction(int actionID) {
				dialogForNoScenesHunterDouglas.dismiss();
			}
		});
		dialogForNoScenesHunterDouglas.setHeader(getString(R.string.string_hmm)).setBody(spanned).setRightAction(R.string.pair_bridge_got_it);
		dialogForNoScenesHunterDouglas.show();
	}

	/**
	 * Animates the floating label onto the name position in the target row, the group target or
	 * the placeholder, with scrolling off, then writes the instruction and posts the save.
	 */
	private void animIngredientToPos() {
		setInternalAnimMode(true, true);
		LAP.log(TAG, "animIngredientToPos", "isInternalAnimInProgress=true");
		instructionListView.enableScrolling(false);
		final int animToPosIndex;
		if (isGroupItem) {
			animToPosIndex = groupedPosition;
		} else {
			animToPosIndex = addedInstructionPosition;
		}
		final InstructionView newInstruction = (InstructionView) instructionListView.getViewByPosition(animToPosIndex);
		LAP.log(TAG, "animIngredientToPos",
				"animToPosIndex=%d; newInstruction=%s",animToPosIndex,newInstruction.toString());
		final Rect nameRect = newInstruction.getNameGlobalRect(selectedIngredientView.getIngredient().getName(), isGroupItem);
		LAP.log(TAG, "animIngredientToPos",
				"pos(l,t-r,b)=" + nameRect.toString() +
				"; from.x=" + hoverView.getX() + "; to.x=" + nameRect.left +
				"; from.y=" + hoverView.getY() + "; to.y=" + (nameRect.top - heightOffset)
		);
		ObjectAnimator animX = ObjectAnimator.ofFloat(hoverView, "x", hoverView.getX(), nameRect.left);
		ObjectAnimator animY = ObjectAnimator.ofFloat(hoverView, "y", hoverView.getY(), nameRect.top - heightOffset);

		// getTextSize is in pixels while the "textSize" property sets sp, so both ends are divided
		// by scaledDensity; 42 px at 3.0 gives 14.
		float dpr = getResources().getDisplayMetrics().scaledDensity;
		ObjectAnimator animFontSize = ObjectAnimator.ofFloat(hoverView, "textSize", hoverView.getTextSize()/dpr, newInstruction.getNameFontSize()/dpr);

		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(INSTRUCTION_TEXT_MOVE_TIME);
		animSet.playTogether(animX, animY, animFontSize);
		animSet.addListener(new AnimListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				LayoutHelper.setSize(hoverView, nameRect.width(), nameRect.height());
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// A grouped drop adds the ingredient to the existing instruction; otherwise the
				// placeholder is replaced by a full instruction for the ingredient.
				isFirstTimeGrouping = false;
				newInstruction.setNameVisibility(true);
				UIInstruction instruction;
				if (isGroupItem) {
					instruction = newInstruction.getInstruction();
					if (!instruction.isGroup()) {
						isFirstTimeGrouping = true;
						// Removing the placeholder shifts indices: with the placeholder below, the
						// group keeps its index, e.g. 2; with it above, at index 1 while the group
						// is at 3, the group ends at 2.
						if (addedInstructionPosition > animToPosIndex) {
							groupedItemPos = animToPosIndex;
						} else {
							groupedItemPos = animToPosIndex-1;
						}
					}
					instruction.addIngredient(getApplicationContext(), selectedIngredientView.getIngredient());
				} else {
					instruction = getInstructionFromIngredient(selectedIngredientView.getIngredient(), true);
				}
				instructionListView.changeItem(animToPosIndex, instruction);
				if (isGroupItem) {
					newInstruction.highlightGroupItem(false);
					// The drag finishes in onItemRemoved once the placeholder instruction is removed
					isAnimIngredientToPosPending = true;
					// The grouped case still has its placeholder, which is removed here;
					// onItemRemoved completes the drop.
					UIInstruction removeInstruction = instructionAdapter.getItem(addedInstructionPosition);
					instructionListView.removeItem(addedInstructionPosition, removeInstruction, null, new Runnable(){
						@Override
						public void run() {
						}
					});
				} else {
					afterAnimIngredientToPos();
				}
				// A page without a recipe gets one of type 0 on its first drop.
				if (recipeType == -1) {
					IRecipeFragment storedRecipeFragment = (IRecipeFragment) pagerAdapter.getItem(prevPageIndex);
					String currentCode = storedRecipeFragment.getRecipeCode();
					UIRecipe uiRecipe = controller.getRecipe(currentCode);
					if (uiRecipe == null) {
						uiRecipe = storedRecipeFragment.getRecipe();
						controller.setRecipe(currentCode, uiRecipe);
					}
					uiRecipe.setType(0);
					recipeType = 0;
					instructionAdapter.setRecipeType(recipeType);
					instructionAdapter.notifyDataSetChanged();
				}
				/* In a set-state recipe the new instruction uses the set operation */
				if (instruction != null) {
					// In a set-state recipe the new or grouped instruction uses op "set".
					if (recipeType == 1) {
						instruction.setOp("set");
					}
				}

				handler.post(saveRecipe);
			}
		});
		animSet.start();
	}
	/**
	 * Finishes a successful drop: ends the drag, re-enables scrolling, opens group naming if a
	 * group was just formed, and removes the used ingredient from the strip.
	 */
	private void afterAnimIngredientToPos() {
		LAP.log(TAG, "afterAnimIngredientToPos", "in");
		completeDragIngredient();
		instructionListView.enableScrolling(true);
		if (isFirstTimeGrouping) {
			isFirstTimeGrouping = false;
			InstructionView groupedInstruction = (InstructionView) instructionListView.getViewByPosition(groupedItemPos);
			groupedInstruction.setGroupNameEditMode(true);
		}

		// When you have 1 element in ingredient list and if it is added to the instruction then the animation is
		// over. If you still have more than 1 item in it then the animations for shrinking is still pending.
		//
		ingredientAdapter.removeItemAt(selectedIngredientPosition);

		int newIngredientRowCount = computeIngredientMaxRowSize();
		// Internal animation mode ends here when the row count is at most one or unchanged.
		if (ingredientRowCount <= 1 || ingredientRowCount == newIngredientRowCount) {
			setInternalAnimMode(false, true);
			LAP.log(TAG, "afterAnimIngredientToPos", "isInternalAnimInProgress=false");
		}
	}

	/**
	 * Touch state shared by dispatchTouchEvent and the drag code: prevY and verticalDir give the
	 * direction of the latest move, prevVerticalDir the last non-zero one, and x, y the latest
	 * touch point.
	 */
	private enum VerticalDirection { Up, Down, NoMove }
	int prevX;
	int prevY;
	int verticalDir = 0;
	int prevVerticalDir = 0;
	private int x,y;

	/**
	 * Falls back to the last non-zero direction when the latest move was purely horizontal.
	 */
	private VerticalDirection getVerticalDirection() {
		int dir = (verticalDir != 0) ? verticalDir : prevVerticalDir;
		switch (dir) {
			case -1:
				return VerticalDirection.Up;
			case 1:
				return VerticalDirection.Down;
			default:
				return VerticalDirection.NoMove;
		}
	}
	/**
	 * 1 for down, -1 for up and 0 for no vertical motion
	 * @param x current touch x
	 * @param y current touch y
	 */
	private void computeVerticalDirection(int x, int y) {
		// With prevY 500, a move to 520 gives 1 and one to 480 gives -1; an equal y gives 0 while
		// prevVerticalDir keeps the last real direction.
		if (verticalDir != 0) { // Since 0 is invalid save only the valid previous vertical dir
			prevVerticalDir = verticalDir;
		}
		if (y > prevY) {
			verticalDir = 1;
		} else if (y == prevY) {
			verticalDir = 0;
		} else {
			verticalDir = -1;
		}
		prevX = x;
		prevY = y;
	}

	/**
	 * While a drag runs, move, up and cancel events are consumed here and never reach child views;
	 * moves and releases that arrive during an internal animation are passed on instead.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		x = (int) ev.getX();
		y = (int) ev.getY();
		int eventAction = ev.getActionMasked();

		switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				super.dispatchTouchEvent(ev);
				prevVerticalDir = verticalDir = 0;
				prevX = x;
				prevY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				computeVerticalDirection(x, y);
				if (isIngredientDragMode && !isInternalAnimInProgress) {
					onDragIngredient(x, y);
					break;
				}
				return super.dispatchTouchEvent(ev);
			case MotionEvent.ACTION_CANCEL:
				if (isIngredientDragMode) {
					onCancelDropIngredient();
					break;
				}
				return super.dispatchTouchEvent(ev);
			case MotionEvent.ACTION_UP:
				if (isIngredientDragMode && !isInternalAnimInProgress) {
					onCompleteDropIngredient(x, y);
					break;
				}
				return super.dispatchTouchEvent(ev);
			default:
				return super.dispatchTouchEvent(ev);
		}

		return true;
	}

	/**
	 * Decides on ACTION_DOWN whether this gesture may start a drag; a later move where vertical
	 * distance beats horizontal, e.g. dx 10 and dy 30, selects the item under the finger.
	 * SimpleOnItemTouchListener returns false, so the RecyclerView keeps handling the touches
	 * either way.
	 */
	private RecyclerView.SimpleOnItemTouchListener ingredientTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
		private int startX, startY;
		private boolean ignoreTouch = false;
		@Override
		public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					IngredientView ingredientView = (IngredientView) ingredientListView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
					ignoreTouch = (isIngredientDragMode || // Ignore any touches when you are in ingredient drag mode
									(ingredientView == null) || // Ignore any touches when it is in no-man's land
									ingredientView.isCommandView() || // Ignore any touches when it is a additional command ingredient
									instructionListView.isInTransition() || // Ignore any touches when you have an item being removed
									ingredientListView.isAnimating() || // Ignore any touches when the ingredient list view itself is in an animation mode
									ingredientListView.getLayoutManager().isSmoothScrolling() || // Ignore any touches when the ingredient list is in smooth scrolling mode
									isInternalAnimInProgress); // Ignore any touches when you are animating switch groups/pages
					LAP.log(TAG, "onInterceptTouchEvent", "ignoreTouch=" + ignoreTouch + "; isIngredientDragMode="+isIngredientDragMode+"; isInternalAnimInProgress=" + isInternalAnimInProgress);
					startX = (int) motionEvent.getX();
					startY = (int) motionEvent.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if ( ignoreTouch ) {
						break;
					} else {
						int curX = (int) motionEvent.getX();
						int curY = (int) motionEvent.getY();
						int dx = Math.abs(startX-curX);
						int dy = Math.abs(startY-curY);
						// Only a mostly vertical move starts dragging the ingredient.
						if (dx < dy) {
							IngredientView movedView = (IngredientView) ingredientListView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
							if (movedView != null) {
								onIngredientSelected(movedView.getPosition());
							}
						}
					}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				default:
					break;
			}
			// Check should be done at the end to still allow the super class to process the touch
			// events. This should be skipped only when we are going to handle the touch by ourself
			// or when the invoker has decided to take control of the event.
			if ( ignoreTouch ) {
				return super.onInterceptTouchEvent(recyclerView, motionEvent);
			} else {
				return false;
			}
		}
	};

	/**
	 * Paging is allowed only when neither a drag nor an internal animation is running.
	 */
	private void setIngredientDragMode(boolean isIngredientDragMode) {
		this.isIngredientDragMode = isIngredientDragMode;
		// Disable swipe page switches in the following conditions:
		//  - dragging an ingredient into the list
		//  - doing internal animations
		viewPager.setPagingEnabled(!this.isIngredientDragMode && !isInternalAnimInProgress);
	}

	/**
	 * setPagerSwipe false leaves paging as it is, as the pager listener needs during a swipe.
	 */
	private void setInternalAnimMode(boolean isInternalAnimInProgress, boolean setPagerSwipe) {
		this.isInternalAnimInProgress = isInternalAnimInProgress;
		if (setPagerSwipe) {
			viewPager.setPagingEnabled(!this.isIngredientDragMode && !this.isInternalAnimInProgress);
		}
	}

	@Override
	public BrownieTheme.Theme getBrownieTheme() {
		return theme;
	}

	@Override
	public BrownieButton getController() {
		return controller;
	}

	@Override
	public int getControllerColor() {
		return controllerColor;
	}

	@Override
	public int getInstructionFontColor() {
		return instructionFontColor;
	}

	@Override
	public InstructionView.IInstructionViewListener getInstructionViewListener() {
		return this;
	}

	@Override
	public void updateTitleBar(String recipeName) {
		titleBar.setTitle(recipeName).setBackgroundRes(R.color.lightBlack);
	}

	@Override
	public void onRecipeChanged() {
		isRecipeModified = true;
		handler.post(saveRecipe);
	}

	@Override
	public void onEventReceived(short eventCode, short responseCode, Request request, Response response, Exception e) {
		LAP.log(TAG, "onEventReceived", "event=" + eventCode);
		super.onEventReceived(eventCode, responseCode, request, response, e);
		// A completed sign-out closes this screen.
		if (EventManager.HTTP_SIGN_OUT == eventCode && EventManager.EVENT_COMPLETED == responseCode) {
			finish();
		}
	}

	/**
	 * Merges a scene's definitions into the current page: an ingredient found alone in an
	 * instruction takes the scene state, one inside a group is split out into a new instruction,
	 * and an unused one is appended. Unknown ingredients are skipped.
	 */
	@Override
	public void importScene(UIScene uiScene) {
		LAP.log(TAG, "importScene", "sceneId=" + uiScene.getSceneId());
		ArrayList<UIInstruction> instructionList = instructionAdapter.getInstructions();
		ArrayList<UISceneDefinition> sceneDefs = uiScene.getDefinitions();
		int defCount = sceneDefs.size();
		for (int i = 0; i < defCount; i++) {
			UISceneDefinition sceneDef = sceneDefs.get(i);
			LAP.log(TAG, "importScene", "sceneDef=" + sceneDef.toString());
			UIIngredient ingredient = uiAdapter.getUiIngredient(sceneDef.getGatewayId(), sceneDef.getIngredientId());
			if (ingredient != null) {
				int instCount = instructionList.size();
				boolean selected = false;
				// The search starts at the second entry of the list.
				for (int j = 1; j < instCount; j++) {
					// Search starts at index 1, so the instruction at index 0 is never matched.
					UIInstruction instruction = instructionList.get(j);
					if (instruction.hasIngredient(ingredient)) {
						selected = true;
						// If sceneDef ingredient is part of a group as part of another
						// instruction then unbundle the instruction from that group
						// and add it to the list;
						// otherwise
						// the proper instruction is found. Then override the state with
						// scene definition
						if (instruction.isGroup()) {
							LAP.log(TAG, "importScene", "ingredient " + ingredient.getName() + " is part of a group. Move to separate instruction. Unbundled ingredient id=" + ingredient.getIngredientId() + ", state=" + sceneDef.getState());
							instruction.removeIngredient(ingredient);
							UIInstruction newInst = getInstructionFromIngredient(ingredient, true);
							newInst.setState(sceneDef.getState());
							instructionList.add(newInst);
						} else {
							LAP.log(TAG, "importScene", "ingredient " + ingredient.getName() + " is not a group. Override state for instruction, IngredientId=" + ingredient.getIngredientId() + ", state=" + sceneDef.getState());
							instruction.setState(sceneDef.getState());
						}
						break;
					}
				}
				if (!selected) { // Add scene definition instruction to the end of list
					LAP.log(TAG, "importScene", "Ingredient not found. add ingredient id=" + ingredient.getIngredientId() + ", state=" + sceneDef.getState());
					UIInstruction newInst = getInstructionFromIngredient(ingredient, true);
					newInst.setState(sceneDef.getState());
					instructionList.add(newInst);
				}
			} else {
				LAP.log(TAG, "importScene", "Ingredient with id %s not found", sceneDef.getIngredientId());
			}
		}
		// The strip is recomputed from the merged list, then the save is posted.
		instructionAdapter.setInstructions(instructionList);
		ingredientAdapter.setIngredients(getUnusedIngredientsList(instructionAdapter.getInstructions()));
		isRecipeModified = true;
		handler.post(saveRecipe);
	}

	@Override
	public int getInstructionPosY() {
		return selectedInstructionPosY;
	}

	@Override
	public AnimatedListView<UIInstruction> getAnimatedListView() {
		return instructionListView;
	}
	/**
	 * If the focused view is the group-name field of the instruction being edited, its name is
	 * committed before the keyboard closes.
	 */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view!=null && view.hasFocus()) {
			InstructionView instView;
			if (view.getId() == R.id.instruction_view_group_name && groupNameEditPosition != -1) {
				LAP.log(TAG, "hideKeyboard", "calling commitGroupName");
				instView = (InstructionView) instructionListView.getViewByPosition(groupNameEditPosition);
				instView.commitGroupName();
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Action 1 reopens the keyboard on the trimmed title and clears isButtonNameAlreadyExists so
	 * closing is allowed again.
	 */
	private void showButtonNameAlreadyExitDialog(final String titleName){
		Spanned spanned = UiUtils.getSpannedText(getString(R.string.button_name_already_exists,titleName.toUpperCase()));
		hideKeyboard();
		buttonNameAlreadyExistDialog = new BrownieDialog(this,new IDialogCallBack() {
			@Override
			public void triggerAction(int actionID) {
				if (actionID == 1) {
					titleBar.showKeyboard(getApplicationContext());
					titleBar.setTitle(titleBar.getTitle().toString().trim()).setBackgroundColor(controllerColor);
					isButtonNameAlreadyExists = false;
				}
				buttonNameAlreadyExistDialog.dismiss();
			}
		});
		buttonNameAlreadyExistDialog.setHeader(getString(R.string.string_hmm)).setBody(spanned).setRightAction(R.string.pair_bridge_got_it);

		buttonNameAlreadyExistDialog.show();
	}
	/**
	 * Uses whether the input method is accepting text as a sign that the keyboard is open.
	 */
	private boolean isKeyboardOpen(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		return imm.isAcceptingText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(customToast!=null) {
			customToast.dismissToast();
		}
	}
	/**
	 * Looks through recipe codes "sp", "lp" and "dp" for a camera instruction with "nt" while
	 * notifications are off, and shows the dialog at most once per call.
	 */
	private void checkButtonContainsLiveChat() {
		recipeCodes.add("sp");
		recipeCodes.add("lp");
		recipeCodes.add("dp");
		for (String recipeCode : recipeCodes) {
			UIRecipe uiRecipe = controller.getRecipes().get(recipeCode);
			if (uiRecipe != null) {
				if (uiRecipe.getIns() != null) {
					ArrayList<UIInstruction> instructions = new ArrayList<>(uiRecipe.getIns());
					for (UIInstruction instruction : instructions) {
						if (instruction.getType() != null && instruction.getType().equalsIgnoreCase("camera")) {
							areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
							if (!areNotificationsEnabled) {
								HashMap<String, Object> stateMap = instruction.getState();
								// Buttons already recorded in mSession are skipped, and
								// showEnableNotificationDialog records this button.
								if (stateMap.containsKey("nt") && !mSession.getShowButtonDisableDialogForNotification().contains(controller.getButtonId())) {
									showEnableNotificationDialog();
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void showEnableNotificationDialog() {
		mSession.setShowButtonDisableDialogForNotification(controller.getButtonId());
		showNotificationDisableDialog = new BrownieDialog(this, new IDialogCallBack() {
			@Override
			public void triggerAction(int actionID) {
				if (actionID == 1) {
					Intent intent = new Intent();
					// Opens the system's per-app notification settings through an explicit
					// component, passing this package and uid as extras.
					intent.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
					intent.putExtra("app_package", getPackageName());
					intent.putExtra("app_uid", getApplicationInfo().uid);
					startActivityForResult(intent, 1);
				}
				showNotificationDisableDialog.dismiss();
			}
		});
		showNotificationDisableDialog.setBody(getString(R.string.camera_notification_disable_body)).setLeftAction(R.string.camera_notification_disable_left_button).setRightAction(R.string.camera_notification_disable_right_button);
		showNotificationDisableDialog.show();
	}
}
