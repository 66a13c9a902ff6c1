/*
 * Shows author comments in two modes that share one ListView: a list of the newest comments, and a
 * per-author list of headlines picked from a gallery of author images. Each load runs a network
 * fetch on a background thread and posts the parsed list as a message. onMessage then swaps the
 * list's adapter and click handler, and shows or hides the gallery and the return button. The
 * mode, the gallery index and the list scroll positions live in static fields, so they outlive one
 * fragment instance, and onResume reloads whichever mode was last shown. An opened headline is
 * handed on through NewsPageState.
 */
package app.news;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.android.news.NewsMainFM;
import com.talrotia.components.GalleryFlow;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.adapters.ReflectionGalleryAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.parser.JsonRecordParser;
import quote.QuoteItem;
import app.server.ServerSession;

public class NewsCommentFragment extends RefreshContentFragment {

	private View rootView;
	private LayoutInflater inflater;
	
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	
	private ListView listView;
	private CommentAdapter commentAdapter;
	private NewsAdapter newsAdapter;
	
	private ArrayList<HashMap<String,String>> comments;
	/**
	 * Gallery position of the current author. It is static so it survives the fragment being
	 * recreated. The gallery listener and the comment click handler write it, and the polling
	 * thread reads it.
	 */
	private static int selectedIndex = 0;
	
	/**
	 * Maps an author code to two name strings and, at index 2, a drawable id kept as text.
	 * onMessage drops comments whose author is not a key here, and CommentAdapter reads index 2
	 * for the row image.
	 */
	private HashMap<String,String[]> authorInfo;
	private GalleryFlow gallery;
	/**
	 * X of the last ACTION_DOWN on the gallery, compared with later moves to tell a drag from a
	 * tap.
	 */
	private float touchStartX;
	/**
	 * Set once a move goes past 10 px. It is cleared only in setupGallery and when a news list is
	 * shown, so later touch-ups keep counting as drags until then.
	 */
	private boolean isDragging = false;
	/**
	 * Poller started after a drag; it is checked with isAlive, so at most one runs at a time.
	 */
	private Thread flingThread;
	private ReflectionGalleryAdapter galleryAdapter;
	/**
	 * True while the per-author news list is shown; onResume and needsRefresh pick the mode from
	 * it.
	 */
	private static boolean showingNewsList = false;
	/**
	 * Scroll states saved before leaving a list; each is restored and then cleared the next time
	 * that list is filled.
	 */
	private static Parcelable savedCommentScroll;
	private static Parcelable savedNewsScroll;
	/**
	 * Author code and title of the last clicked comment, joined by '|' in the form
	 * loadPersonalComments splits.
	 */
	private static String selectedCommentKey;
	
	/**
	 * Message codes handled in onMessage: a newest-comments list, a per-author news list, and a
	 * request to load the author at selectedIndex.
	 */
	private final int MSG_LOAD_AUTHORS = 0;
	private final int MSG_LOAD_NEWS = 1;
	private final int MSG_LOAD_PERSONAL = 2;
	
	/**
	 * One gallery image per authorKeys entry at the same index; the position the gallery reports
	 * indexes both arrays.
	 */
	private Integer[] authorImages = new Integer[]{
			R.drawable.columnist01,
			R.drawable.iphone3_taodong_icon,
			R.drawable.iphone3_benny_icon,
			R.drawable.iphone3_benny_w_icon,
			R.drawable.iphone3_david_icon,
			R.drawable.iphone3_dennislaw_icon,
			R.drawable.iphone3_majun_icon,
			R.drawable.iphone3_ronald_icon,
			R.drawable.iphone3_sjkwok_icon,
			R.drawable.iphone3_markto_icon,
			R.drawable.iphone3_wslai_icon,
			R.drawable.iphone3_simonlam_icon,
			R.drawable.iphone3_conita_icon,
			R.drawable.iphone3_kenny_icon,
			R.drawable.iphone3_mcsun_icon,
			R.drawable.iphone3_wlchan_icon,
			R.drawable.iphone3_qqzheng_icon,
			R.drawable.iphone3_mwcheung_icon,
			R.drawable.iphone3_ymwong_icon};
	
	/**
	 * Each entry is an author code and a name string joined by '|'. loadPersonalComments sends the
	 * code to the server and filters records by the name, and the comment click handler matches
	 * both parts. Two entries share one code and differ only by name.
	 */
	private String[] authorKeys = new String[]{
			"SHEKSIR|"+MQS.appResources.getString(R.string.SHEKSIR),
			"TAODONG|"+MQS.appResources.getString(R.string.TAODONG),
			"BENNYLEUNG|"+MQS.appResources.getString(R.string.BENNYLEUNG),
			"BENNYLEUNG|"+MQS.appResources.getString(R.string.BENNYLEUNG1),
			"DAVIDLUI|"+MQS.appResources.getString(R.string.DAVIDLUI),
			"LEE|"+MQS.appResources.getString(R.string.LEE),
			"MAJUN|"+MQS.appResources.getString(R.string.MAJUN),
			"RONALDWAN|"+MQS.appResources.getString(R.string.RONALDWAN),
			"KWOK|"+MQS.appResources.getString(R.string.KWOK),
			"MARKTO|"+MQS.appResources.getString(R.string.MARKTO),
			"LAI|"+MQS.appResources.getString(R.string.LAI),
			"SIMONLAM|"+MQS.appResources.getString(R.string.SIMONLAM),
			"LAIPING|"+MQS.appResources.getString(R.string.LAIPING),
			"SINHING|"+MQS.appResources.getString(R.string.SINHING),
			"SUNMINGCHUN|"+MQS.appResources.getString(R.string.SUNMINGCHUN),
			"WINGLUK|"+MQS.appResources.getString(R.string.WINGLUK),
			"ZHENGQIANQIN|"+MQS.appResources.getString(R.string.ZHENGQIANQIN),
			"CHEUNG|"+MQS.appResources.getString(R.string.CHEUNG),
			"WONG|"+MQS.appResources.getString(R.string.WONG)};
	
	/**
	 * Adapter for the per-author headline list; each row shows a record's time and hl values.
	 */
	private class NewsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		
		public NewsAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		/**
		 * Copies the given entries into the adapter's own list, so later changes to the caller's
		 * list are not seen until setItems is called again.
		 */
		public void setItems(ArrayList<HashMap<String,String>> newItems) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class NewsViewHolder {
			TextView timeView;
			TextView headlineView;
		}
		
		/**
		 * Reuses convertView and its holder when one is given; a new row is inflated and sized
		 * only the first time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			NewsViewHolder holder;
			if (convertView == null) {
				holder = new NewsViewHolder();
				row =  inflater.inflate(R.layout.news_listitem, null);
				holder.timeView = (TextView) row.findViewById(R.id.news_time);
				holder.headlineView = (TextView) row.findViewById(R.id.headline);
					
				// getTextSize returns pixels, while setTextSize takes sp. The inflated size is
				// divided by MQS.textScale and multiplied by MQS.defaultScale: for example, 30 px
				// with textScale 1.5 and defaultScale 1.0 gives 20.
				holder.timeView.setTextSize(holder.timeView.getTextSize()
						/ MQS.textScale * MQS.defaultScale);
				holder.headlineView.setTextSize(holder.headlineView.getTextSize()
						/ MQS.textScale * MQS.defaultScale);
					
				row.setTag(holder);
				
			} else {
				row = convertView;
				holder = (NewsViewHolder) row.getTag();
			}

			// A malformed record is only logged, and a reused row keeps the text it last held.
			try {
				HashMap<String,String> comment = items.get(position);
				String newsId = comment.get("newsid");
				String time = comment.get("time");
				
				holder.timeView.setText(time);
				holder.headlineView.setText(comment.get("hl"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}
		
	}
	
	/**
	 * Adapter for the newest-comments list; each row shows the author's image and the hl value
	 * split into a title and a highlight.
	 */
	private class CommentAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
		
		public CommentAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		public void setItems(ArrayList<HashMap<String,String>> newItems) {
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class CommentViewHolder {
			ImageView image;
			TextView titleView;
			TextView highlightView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			CommentViewHolder holder;
			if (convertView == null) {
				holder = new CommentViewHolder();
				row =  inflater.inflate(R.layout.news_comment_listitem, null);
				holder.image = (ImageView) row.findViewById(R.id.comment_image);
				holder.titleView = (TextView) row.findViewById(R.id.comment_title);
				holder.highlightView = (TextView) row.findViewById(R.id.comment_hl);
					
				holder.titleView.setTextSize(holder.titleView.getTextSize()
						/ MQS.textScale * MQS.defaultScale);
				holder.highlightView.setTextSize(holder.highlightView.getTextSize()
						/ MQS.textScale * MQS.defaultScale);
					
				row.setTag(holder);
				
			} else {
				row = convertView;
				holder = (CommentViewHolder) row.getTag();
			}

			try {
				HashMap<String,String> comment = items.get(position);
				String author = comment.get("author");
				// The lookup finds an entry because onMessage already removed comments with
				// unknown authors; index 2 holds the drawable id as text.
				int authorResid = Integer.parseInt(authorInfo.get(author)[2]);
				holder.image.setBackgroundResource(authorResid);
				
				// Splits hl at 》. '《A》B' gives title '《A》' and highlight 'B'. 'abc', with no 》,
				// gives title 'abc》' and no highlight. '》B' gives an empty first part, so the
				// title '》' is blanked.
				String[] headlineParts = comment.get("hl").split("》");
				String title = headlineParts[0]+"》";
				if(!title.equals("》")) {
					holder.titleView.setText(title);
				} else {
					holder.titleView.setText("");
				}
				String highlight = headlineParts.length > 1 ? headlineParts[1] : null;
				if(highlight==null || highlight.equals("")) {
					holder.highlightView.setText("");
				} else {
					holder.highlightView.setText(headlineParts[1]);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}
		
	}
	
	/**
	 * Builds the author gallery, wires selection, touch and click handling, and leaves the gallery
	 * hidden; onMessage shows it only with a news list.
	 */
	private void setupGallery() {
		galleryAdapter = new ReflectionGalleryAdapter(MQS.mainActivity, authorImages);
		galleryAdapter.createReflections();
		gallery.setAdapter(galleryAdapter);
		
		// Restores the highlight for the static selectedIndex, which may come from an earlier
		// instance.
		galleryAdapter.markSelected(selectedIndex);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection change updates selectedIndex, which the polling thread watches
				// to know when the gallery has stopped.
				selectedIndex = position;
				galleryAdapter.markSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		gallery.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					touchStartX = event.getX();
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// Moves of 10 px or less still count as a tap, so the click listener handles
					// them instead of the poller.
					if(Math.abs(event.getX()-touchStartX)>10) {
						isDragging = true;
					}
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(isDragging) {
						if(flingThread==null || !flingThread.isAlive()) {
							// waits until the gallery selection stops changing, then loads that author
							flingThread = new Thread() {
								@Override
								public void run() {
									super.run();
										
									// Samples selectedIndex every 500 ms and sends
									// MSG_LOAD_PERSONAL once two samples match; an interrupted
									// sleep just repeats the loop.
									while(true) {
										int oldIndex = selectedIndex;
										try {
											Thread.sleep(500);
											if(oldIndex == selectedIndex) {								
												msgHandler.sendEmptyMessage(MSG_LOAD_PERSONAL);
												break;
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}								
								}
							};
							flingThread.start();
						}
					}
				}
				// Returning false lets the gallery still receive the event, so it scrolls and
				// reports clicks as usual.
				return false;
			}});
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				galleryAdapter.markSelected(position);
				// A tap loads the tapped author at once, without waiting on the poller.
				loadPersonalComments(authorKeys[position]);
			}
		});
		
		isDragging = false;
		gallery.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the loading view, fetches the newest-comments JSON on a background thread and posts
	 * the parsed list as MSG_LOAD_AUTHORS.
	 */
	private void loadNewestComments() {
		gallery.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		
		new Thread() {
			@Override
			public void run() {
				JsonRecordParser parser = new JsonRecordParser();
				// The list goes with the message, so a fetch running at the same time cannot swap it.
				msgHandler.obtainMessage(MSG_LOAD_AUTHORS, parser.parseRecords(ServerSession.fetchUrlWithBrace
						(MQS.appResources.getString(R.string.comment_newest)))).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Expects 'code|name'. Any other number of parts returns before the loading view is shown. The
	 * code is appended to the personal comment URL, the fetched records are filtered by the name,
	 * and the result is posted as MSG_LOAD_NEWS.
	 */
	private void loadPersonalComments(String selectedKey) {
		// The bar is escaped because split takes a regular expression, in which a bare | matches
		// the empty string.
		final String[] parts = selectedKey.split("\\|");
		if(parts.length!=2) return;

		loadingLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		
		new Thread() {
			@Override
			public void run() {
				JsonRecordParser parser = new JsonRecordParser();
				String content = ServerSession.fetchUrlWithBrace
						(MQS.appResources.getString(R.string.comment_personal)+parts[0]);
				msgHandler.obtainMessage(MSG_LOAD_NEWS, parser.filterRecords(content,parts[1])).sendToTarget();
				
			}
		}.start();
	}
	
	private void initAuthorInfo() {
		authorInfo = new HashMap<String,String[]>();
		authorInfo.put("SHEKSIR",new String[]{"石鏡泉","石镜泉",String.valueOf(R.drawable.iphone3_shek_button)});
		authorInfo.put("TAODONG",new String[]{"陶冬","陶冬",String.valueOf(R.drawable.iphone3_taodong_button)});
		authorInfo.put("BENNYLEUNG",new String[]{"梁業豪","梁业豪",String.valueOf(R.drawable.iphone3_benny_button)});
		authorInfo.put("DAVIDLUI",new String[]{"雷賢達","雷贤达",String.valueOf(R.drawable.iphone3_david_button)});
		authorInfo.put("LEE",new String[]{"羅國森","罗国森",String.valueOf(R.drawable.iphone3_dennislaw_button)});
		authorInfo.put("MAJUN",new String[]{"馬駿","马骏",String.valueOf(R.drawable.iphone3_majun_button)});
		authorInfo.put("RONALDWAN",new String[]{"溫天納","温天纳",String.valueOf(R.drawable.iphone3_ronald_button)});
		authorInfo.put("KWOK",new String[]{"郭思治","郭思治",String.valueOf(R.drawable.iphone3_sjkwok_button)});
		authorInfo.put("MARKTO",new String[]{"涂國彬","涂国彬",String.valueOf(R.drawable.iphone3_markto_button)});
		authorInfo.put("LAI",new String[]{"黎偉成","黎伟成",String.valueOf(R.drawable.iphone3_wslai_button)});
		authorInfo.put("SIMONLAM",new String[]{"林家亨","林家亨",String.valueOf(R.drawable.iphone3_simonlam_button)});
		authorInfo.put("LAIPING",new String[]{"熊麗萍","熊丽萍",String.valueOf(R.drawable.iphone3_conita_button)});
		authorInfo.put("SINHING",new String[]{"鄧聲興","邓声兴",String.valueOf(R.drawable.iphone3_kenny_button)});
		authorInfo.put("MANDYLAM",new String[]{"林賽盈","林赛盈",String.valueOf(R.drawable.iphone3_mandy_button)});
		authorInfo.put("SUNMINGCHUN",new String[]{"孫明春","孙明春",String.valueOf(R.drawable.iphone3_mcsun_button)});
		authorInfo.put("WINGLUK",new String[]{"陳永陸","陈永陆",String.valueOf(R.drawable.iphone3_wlchan_button)});
		authorInfo.put("ZHENGQIANQIN",new String[]{"鄭倩勤","郑倩勤",String.valueOf(R.drawable.iphone3_qqzheng_button)});
		authorInfo.put("CHEUNG",new String[]{"張敏華","张敏华",String.valueOf(R.drawable.iphone3_mwcheung_button)});
		authorInfo.put("WONG",new String[]{"黃耀明","黄耀明",String.valueOf(R.drawable.iphone3_ymwong_button)});
	}
	
	/**
	 * Looks up the views before setupGallery, which needs gallery, and fills authorInfo before any
	 * adapter row reads it. The shared return button is rewired to go back to the newest comments.
	 */
	private void initViews() {
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.data_ll);
		listView = (ListView) rootView.findViewById(R.id.data_list);
		gallery = (GalleryFlow) rootView.findViewById(R.id.comment_gallery);
		
		initAuthorInfo();
		setupGallery();
		
		commentAdapter = new CommentAdapter(inflater);
		newsAdapter = new NewsAdapter(inflater);

		NewsMainFM.functionButtons.setVisibility(View.GONE);
		NewsMainFM.returnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadNewestComments();
			}
		});
	}
	
	@Override
	public void onDataReceived(List<QuoteItem> dataArray) {
		
	}

	@Override
	public void onMessage(Message msg) {
		// Hidden for every message, including MSG_LOAD_PERSONAL, whose load shows it again at
		// once.
		loadingLayout.setVisibility(View.GONE);
		// Only the two list messages carry a list. If that list is null, the content stays hidden
		// and nothing is shown.
		if(msg.what == MSG_LOAD_AUTHORS || msg.what == MSG_LOAD_NEWS)
			comments = (ArrayList<HashMap<String,String>>) msg.obj;
		switch(msg.what) {
		case MSG_LOAD_AUTHORS:
			if(comments!=null) {
				contentLayout.setVisibility(View.VISIBLE);
				NewsMainFM.returnButton.setVisibility(View.GONE);
				gallery.setVisibility(View.GONE);
				
				// Drops comments whose author code is not in authorInfo, so CommentAdapter's
				// lookup finds an entry for each row.
				Iterator<HashMap<String, String>> iter = comments.iterator();
				while(iter.hasNext()) {
					HashMap<String,String> comment = iter.next();
					if(!authorInfo.containsKey(comment.get("author"))) {
						iter.remove();
					}
				}
				
				showingNewsList = false;
				// The adapter and the click handler are replaced together, since one ListView
				// serves both modes.
				listView.setAdapter(commentAdapter);
				commentAdapter.setItems(comments);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						HashMap<String,String> comment = (HashMap<String, String>) commentAdapter.getItem(position);
						String author = comment.get("author");
						String headline = comment.get("hl");

						// The title is built as in CommentAdapter, so it keeps the 》.
						String[] headlineParts = headline.split("》");
						String title = headlineParts[0]+"》";
						if(author!=null && title!=null) {
							//highlight author in the gallery again
							for(int i=0;i<authorKeys.length;i++) {
								// An entry matches when its code equals the author and its name
								// occurs in the title; when two entries share a code, the name
								// decides. With no match, selectedIndex keeps its old value.
								String[] authorParts = authorKeys[i].split("\\|");
								if(authorParts.length!=2) continue;
								if(authorParts[0].equals(author) && title.contains(authorParts[1])) {
									// Scroll saved for another author's list is dropped, so the
									// new list opens at its top.
									savedNewsScroll = null;
									
									selectedIndex = i;
									galleryAdapter.markSelected(selectedIndex);
									galleryAdapter.notifyDataSetChanged();
									break;
								}
							}
							// Saved so that coming back to the newest list restores this position.
							savedCommentScroll = listView.onSaveInstanceState();
							selectedCommentKey = author+"|"+title;
							loadPersonalComments(selectedCommentKey);
						}
					}
				});
				if(savedCommentScroll!=null) {
					listView.onRestoreInstanceState(savedCommentScroll);
					savedCommentScroll = null;
				}
			}
			
			break;
		case MSG_LOAD_NEWS:
			if(comments!=null) {
				contentLayout.setVisibility(View.VISIBLE);
				NewsMainFM.returnButton.setVisibility(View.VISIBLE);
				gallery.setVisibility(View.VISIBLE);
				
				// Moves the gallery to selectedIndex with animation, so a list opened from a
				// comment shows its author selected.
				galleryAdapter.markSelected(selectedIndex);
				gallery.setSelection(selectedIndex,true);
				
				showingNewsList = true;
				// Cleared so the next drag is detected afresh after a load.
				isDragging = false;
				listView.setAdapter(newsAdapter);
				newsAdapter.setItems(comments);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						HashMap<String,String> comment = (HashMap<String, String>) newsAdapter.getItem(position);
						String newsId = comment.get("newsid");
						String time = comment.get("time");
						// Passes the record to the article page through NewsPageState, together
						// with the gallery index, then switches the host to page 4.
						if(newsId!=null && time!=null) {
							NewsPageState.newsId = newsId;
							NewsPageState.newsTime = time;
							NewsPageState.selectedIndex = selectedIndex;
							savedNewsScroll = listView.onSaveInstanceState();
							NewsMainFM.instance.switchPage(4);
						}
						
					}});
				if(savedNewsScroll!=null) {
					listView.onRestoreInstanceState(savedNewsScroll);
					savedNewsScroll = null;
				}
			}
			break;
		case MSG_LOAD_PERSONAL:
			// Sent by the polling thread once the gallery stops; this loads the author now at
			// selectedIndex.
			loadPersonalComments(authorKeys[selectedIndex]);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.news, null, false);
		
		initViews();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the mode last shown, using static state that may come from an earlier instance.
		if(showingNewsList) {
			loadPersonalComments(authorKeys[selectedIndex]);
		} else {
			loadNewestComments();
		}
	}

	@Override
	public boolean needsRefresh() {
		// From the news list, a refresh goes back to the newest comments and returns true; on the
		// newest list it does nothing and returns false.
		if(showingNewsList) {
			loadNewestComments();
			return true;
		}
		return false;
	}
}
