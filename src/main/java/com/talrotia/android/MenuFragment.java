/*
 * Builds the bottom menu as a radio group of StateRadioButtons, one per entry of
 * MQS.chartPageList, and reports each newly checked id to the hosting activity through
 * OnMenuChangeListener. The group and the listener are static, so other code changes pages by
 * calling switchMenu or checking menuRadioGroup directly. rebuildMenu refills the buttons after
 * MenuBuilder recomputes the list. onAttach must run before any check, since the listener is
 * stored there.
 */
package com.talrotia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.components.MyRadioGroup;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import java.util.concurrent.Executors;

import ui.keyboard.StateRadioButton;
import app.server.ServerSession;
import app.quote4.MenuItem2;

public class MenuFragment extends Fragment {
    private CustomHorizontalScrollView scrollView;
    private ImageView leftArrow, rightArrow;
    private View menuView;

    /**
     * Sizes are fixed when the class loads, so MQS.screenHeight and screenWidth must be set first.
     * Example: a height of 1100 and width of 1080 give unitSize 100, menuItemWidth 216 and
     * spacings of 10, 20 and 50.
     */
    public final static float unitSize = MQS.screenHeight / 11;
    public final static int menuItemWidth = MQS.screenWidth / 5;
    public final static int smallSpacing = (int) (unitSize / 10);
    public final static int tinySpacing = (int) (unitSize / 10 * 2);
    public final static int mediumSpacing = (int) (unitSize / 10 * 5);

    public static MyRadioGroup menuRadioGroup;
    private static RadioGroup.LayoutParams menuLayoutParams;
    private static OnMenuChangeListener menuChangeListener;
    /**
     * Starts at -1 so the first checked id always passes the repeat test in the listener.
     */
    private int checkedId = -1;

    public interface OnMenuChangeListener {
        public void changeMainMenu2(int position);
    }

    public static void switchMenu(int menuId) {
        // shutdownNow drops queued tasks and interrupts running ones on the old pool before the
        // new page is chosen.
        MQS.threadPool1.shutdownNow();
        MQS.threadPool1 = Executors.newFixedThreadPool(1);
        // Checking the id fires the group listener, which calls changeMainMenu2 unless that id is
        // already the current one.
        menuRadioGroup.check(menuId);
    }

    /**
     * Needs menuLayoutParams and menuRadioGroup from initMenu. The button with id 15 is checked as
     * it is added.
     */
    public static void rebuildMenu() {
        MenuBuilder.buildMenu(ServerSession.userType);
        menuRadioGroup.removeAllViews();
        for (int i = 0; i < MQS.chartPageList.size(); i++) {
            StateRadioButton rb = new StateRadioButton(MQS.appContext);
            MenuItem2 item = MQS.chartPageList.get(i);
            rb.setId(item.getId());
            rb.setButtonImages(MQS.appResources.getString(item.getTitleRes()), item.getIcon(), 0, 4);
            rb.setGravity(Gravity.CENTER);

            if (item.getId() == 15) {
                rb.setChecked(true);
            }
            menuRadioGroup.addView(rb, i, menuLayoutParams);
        }
    }

    public void initMenu() {
        menuLayoutParams = new RadioGroup.LayoutParams(menuItemWidth, RadioGroup.LayoutParams.MATCH_PARENT);
        menuLayoutParams.gravity = Gravity.CENTER;
        menuRadioGroup = (MyRadioGroup) menuView.findViewById(R.id.menu_radiogroup);
        menuRadioGroup.setEnabled(false);
        for (int i = 0; i < MQS.chartPageList.size(); i++) {
            StateRadioButton rb = new StateRadioButton(MQS.appContext);
            MenuItem2 item = MQS.chartPageList.get(i);
            rb.setId(item.getId());
            rb.setButtonImages(MQS.appResources.getString(item.getTitleRes()), item.getIcon(), 0, 4);
            rb.setGravity(Gravity.CENTER);
            menuRadioGroup.addView(rb, i, menuLayoutParams);
        }

        menuRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changes are ignored while the group reports checking disabled, and a repeat of
                // the current id is dropped, so each distinct selection reaches the activity once.
                if (!menuRadioGroup.isCheckedEnabled()) {
                    return;
                }
                if (MenuFragment.this.checkedId == checkedId) {
                    return;
                }
                MenuFragment.this.checkedId = checkedId;
                menuChangeListener.changeMainMenu2(checkedId);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stored statically, so the most recently attached activity receives every menu
            // change.
            menuChangeListener = (OnMenuChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenuChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = inflater.inflate(R.layout.menu, container, false);
        menuView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        scrollView = (CustomHorizontalScrollView) menuView.findViewById(R.id.bottomBar);
        scrollView.setEnabled(false);
        leftArrow = (ImageView) menuView.findViewById(R.id.scrollmenu_left);
        rightArrow = (ImageView) menuView.findViewById(R.id.scrollmenu_right);
        scrollView.setIv_left(leftArrow);
        scrollView.setIv_right(rightArrow);
        // The left arrow starts hidden; both arrows are handed to the scroll view above.
        leftArrow.setVisibility(View.INVISIBLE);
        try {
            initMenu();
        } catch (Exception e) {
            Log.e("MenuFragment", "MenuFragment initView occur Exception and relaunch app");
            // A failure while building the menu restarts the app instead of leaving an empty bar.
            AppRestarter.restartApp();
            e.printStackTrace();
        }
        return menuView;
    }


}
