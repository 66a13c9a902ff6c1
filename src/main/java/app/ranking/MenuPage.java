/*
 * Hosts a horizontally scrolling tab menu of seven ranking pages and swaps the matching child
 * fragment into the content frame. onCreateView inflates the layout and calls setupViews, which
 * wires the tabs, arrows and refresh button and then posts the first page switch until after
 * layout. Tab clicks set the static selectedTab, scroll the menu, call onIndexChanged to build a
 * fresh page, and only then record lastTab. Incoming quote lists go to whichever page
 * onIndexChanged last created.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.server.AppSettings;

import java.util.List;

public class MenuPage extends BaseFragment implements View.OnClickListener {
   /**
    * Both indices are static, so the chosen tab survives when this fragment's view is rebuilt and
    * is restored by setupViews; lastTab holds the tab shown before the current switch.
    */
   public static int selectedTab = 0, lastTab = 0;
   private View rootView;
   private LinearLayout menuContainer;
   private CustomHorizontalScrollView menuScroll;
   private ImageView leftArrow, rightArrow, refreshButton;
   private TransTextView[] menuItems;
   private FrameLayout contentFrame;
   /**
    * Replaced with a new instance on every tab switch, so a page's state is not kept when the user
    * leaves and returns to its tab.
    */
   private RefreshContentFragment currentPage = null;

   /**
    * Does nothing if rootView is null, so it must run after inflation in onCreateView.
    */
   private void setupViews() {
      if (this.rootView != null) {
         View layer1 = (RelativeLayout) rootView.findViewById(R.id.scroll_line);
         ViewGroup.LayoutParams lyParams = layer1.getLayoutParams();
         // Scales the line's layout height by the global factor, e.g. 40 px at a scale of 1.5
         // becomes 60 px.
         lyParams.height = (int) ((float) lyParams.height * MQS.defaultScale);
         layer1.setLayoutParams(lyParams);
         this.menuContainer = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
         this.menuScroll = (CustomHorizontalScrollView) rootView.findViewById(R.id.scrollmenu);
         this.leftArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
         this.rightArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
         this.menuScroll.setIv_left(this.leftArrow);
         this.menuScroll.setIv_right(this.rightArrow);
         this.leftArrow.setVisibility(View.INVISIBLE);
         this.leftArrow.setOnClickListener(this);
         this.rightArrow.setOnClickListener(this);

         int childCount = this.menuContainer.getChildCount();
         // Sized from the container's children; every child of the menu container must be a
         // TransTextView or the cast below fails.
         this.menuItems = new TransTextView[childCount];

         int i;
         for (i = 0; i < childCount; ++i) {
            this.menuItems[i] = (TransTextView) this.menuContainer.getChildAt(i);
            this.menuItems[i].setOnClickListener(this);
         }

         this.contentFrame = (FrameLayout) rootView.findViewById(R.id.ashare_content);

         this.refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
         this.refreshButton.setOnClickListener(this);

         i = lastTab;
         QuoteHelper.setTabBackgrounds(this.menuItems, i);

         // Deferred until after layout, because the scroll range and tab positions are only
         // measured then.
         rootView.post(new Runnable() {
            @Override
            public void run() {
               // The right arrow appears when the menu content is at least as wide as the screen,
               // e.g. a 1200 px range on a 1080 px screen.
               rightArrow.setVisibility(MQS.screenWidth <= menuScroll.computeHorizontalScrollRange() ? View.VISIBLE : View.INVISIBLE);
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
               // lastTab is updated only after the helper has been given the old value, so it can
               // tell which tab to move away from.
               onIndexChanged(selectedTab);lastTab = selectedTab;
            }
         });
         // The refresh button is shown only when AppSettings.refreshMode is "0".
         this.refreshButton.setVisibility(AppSettings.refreshMode.equals("0") ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void onDataReceived(List<QuoteItem> list) {


      // An empty list is ignored; a non-empty one sets the pending flag even when no page exists
      // yet.
      if (list.size() != 0) {
         MQS.isQuoteDataPending = true;
         if (this.currentPage != null) {
            // forward the received data to the page currently shown
            currentPage.msgHandler.sendMessage(Message.obtain(currentPage.msgHandler, 756934658, list));
         }
      }

   }

   @Override
   public void onMessage(Message msg) {
   }

   @Override
   public void onIndexChanged(int index) {
      // Index to page: 0 to 6 each build a new fragment; any other index leaves currentPage
      // unchanged and switches to it again.
      switch (index) {
         case 0:
            currentPage = new IndustryTop20Fragment3();
            break;
         case 1:
            currentPage = new ConstituentsFragment2();
            break;
         case 2:
            currentPage = new TimedRankingFragment();
            break;
         case 3:
            currentPage = new IndustryTop20Fragment();
            break;
         case 4:
            currentPage = new NorthboundQuotaFragment();
            break;
         case 5:
            currentPage = new QuotaRefreshFragment();
            break;
         case 6:
            currentPage = new RiskAlertFragment();
            break;
      }

      MQS.switchChildFragment(MenuPage.this, R.id.ashare_content, currentPage);

   }

   @Override
   public void onClick(View v) {

      // Each tab id maps to a fixed index matching onIndexChanged; clicking the tab already shown
      // returns early so no new page is built. Example: lastTab 0, tap northbound, selectedTab
      // becomes 4, the menu scrolls, a NorthboundQuotaFragment replaces the frame, lastTab becomes
      // 4.
      switch (v.getId()) {
         case R.id.industry:
            selectedTab = 2;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.quota:
            selectedTab = 5;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.refresh:
            // Refresh asks the current page to reload with no code and does not change tabs.
            if (this.currentPage != null){
               currentPage.onCodeChanged(null);
            }
            return;
         case R.id.northbound:
            selectedTab = 4;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.ranking:
            selectedTab = 0;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.scrollmenu_right:
            // Arrow clicks only scroll the menu and never change the selected tab.
            menuScroll.arrowScroll(View.FOCUS_RIGHT);
            return;
         case R.id.scrollmenu_left:
            menuScroll.arrowScroll(View.FOCUS_LEFT);
            return;
         case R.id.ah:
            selectedTab = 3;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.constituents:
            selectedTab = 1;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         case R.id.risk_alert:
            selectedTab = 6;
            if (selectedTab == lastTab){
               return;
            }
            else {
               QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
            }
            break;
         default:
            return;
      }
      onIndexChanged(selectedTab);
      lastTab = selectedTab;

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Registers this fragment in MQS.currentFragment before the view is inflated.
      MQS.currentFragment = this;
      // The view is not attached here because the fragment framework attaches it to the container.
      rootView = inflater.inflate(R.layout.ashare_main, container, false);
      setupViews();
      return rootView;
   }
}
