/*
 * Backs the server list by inflating and filling each added ShadowSocksServer's panel once and
 * storing it in viewsByKey under the server's hashCode, so getView returns that stored panel. Adds
 * go through addAll, which may first drop non-CN servers, then bind each panel in order, numbering
 * from serverCount. Sorting reorders AioDataPreparer.allServers, clears the adapter and re-adds
 * everything, which rebuilds panels and numbers. Clicks move the highlight between stored panels
 * and pass the server to the activity, which must be set through setActivity before any click or
 * refreshDelayed.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dreamarr.oio.org.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ServerAdapter extends ArrayAdapter 
		implements OnItemClickListener, OnItemSelectedListener {

	int selectedPosition;
	
	Typeface typeface;

	/**
	 * Hash code of the last clicked server, used to find its panel and undo its highlight; it
	 * starts at 0.
	 */
	int lastSelectedKey;
	
	private AioActivity activity;
	
	final Map<String, Integer> flagResIds = new HashMap<String, Integer>();
	
	/**
	 * Maps a server's hashCode to its panel. Servers with equal hash codes share one entry, and
	 * the panel bound later replaces the earlier one.
	 */
	final Map<Integer, View> viewsByKey = new HashMap<Integer, View>();
	
	LayoutInflater inflater;
	
	/**
	 * Number of panels bound since the last clear, which gives each new panel its shown number.
	 */
	int serverCount;
	
	private final Object lock = new Object();
	
	private String flagBaseUrl = "http://www.flags.example/img/cn/";
	
	AioResServer resServer;
	
	/**
	 * Set by the first bind after AppManager has been asked for resServer, so a null result is not
	 * fetched again for every later panel.
	 */
	public boolean resLoaded = false;
	
	/**
	 * False once the list holds the servers of a fetched config, not the cached ones.
	 */
	public boolean showingCache;
	
	/**
	 * Routes the raw ArrayAdapter adds through the server methods so each item also gets its
	 * panel; an argument that is not a ShadowSocksServer fails the cast.
	 */
	public void add(Object object) {
		this.addServer((ShadowSocksServer) object);
	}

	public void addAll(Object[] object) {
		this.addServers((ShadowSocksServer[]) object);
	}

	public Object getItem(int index) {
		return this.getServerAt(index);
	}

	public ServerAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		inflater = LayoutInflater.from(context);
		
		// Collect bundled flag drawables keyed by lower-case country code
		Locale[] locales = Locale.getAvailableLocales(); 
		// Locales sharing a country just put the same key again. Only countries with a drawable
		// named flag_ plus the lower-case code end up in the map.
		for (Locale locale : locales) {
			String country = locale.getCountry().toLowerCase(Locale.getDefault());
			String packageName = getContext().getResources().getResourcePackageName(R.string.app_name);
			int resId = getContext().getResources().getIdentifier("flag_" + country, "drawable", packageName);
			if (resId != 0) {
				flagResIds.put(country, resId);
			}
		}
		
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
	}
	
	public ShadowSocksServer getServerAt(int position) {
		return (ShadowSocksServer) super.getItem(position);
	}
	
	private int getFlagResId(String country) {
		Integer value = flagResIds.get(country);
		if (value != null) {
			return value;
		} else {
			return 0;
		}
	}
	
	/**
	 * Ignores convertView and returns the panel built when the server was added, or null if none
	 * is stored under its hash code.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ShadowSocksServer server = getServerAt(position);
		return this.viewsByKey.get(server.hashCode());
	}
	
	public void addServer(ShadowSocksServer server) {
		super.add(server);
		bindServerView(server);
	}
	
	private void bindServerView(ShadowSocksServer server) {
		View panel = inflater.inflate(R.layout.ovpn_server_item_layout, null);
		
		ImageView flagView = (ImageView) panel.findViewById(R.id.imageView1);
		
		if (resServer == null && !resLoaded) {
			resLoaded = true;
			resServer = AppManager.instance.getResServer();
		}
		
		// A non-empty defaultUrl replaces the fallback base URL for this panel and every later
		// one.
		if(resServer != null && resServer.defaultUrl != null && !resServer.defaultUrl.equals("")) {
			flagBaseUrl = resServer.defaultUrl;
		}
		
		// Flag sources are tried in order. First comes the remote flag map of resServer, keyed by
		// lower-case country: country US looks up us and loads cdnUrl plus the mapped value plus
		// .png. Next comes a bundled drawable, and last the base URL with the country as given.
		if (resServer != null && resServer.flags.containsKey(server.country.toLowerCase())) {
			String url = resServer.cdnUrl + resServer.flags.get(server.country.toLowerCase()) + ".png";
			Picasso.with(AppManager.aioActivity).load(url).placeholder(R.drawable.flag_uns).into(flagView);
		} else {		
			int resId = getFlagResId(server.country.toLowerCase());
			if (resId != 0) {
				flagView.setImageResource(resId);
			} else {
				String url = flagBaseUrl + server.country + ".png";
				Picasso.with(AppManager.aioActivity).load(url).placeholder(R.drawable.flag_uns).into(flagView);
			}
		}
		
		TextView numberView = (TextView) panel.findViewById(R.id.serverNumber);
		// Numbers start at 1 for the first server bound after a clear, so the third panel bound
		// shows # 3.
		numberView.setText("# " + (serverCount + 1));
		
		TextView nameView = (TextView) panel.findViewById(R.id.serverDisplayName);
		nameView.setTypeface(typeface);
		nameView.setText(server.displayName);
		
		LinearLayout budgetLayout = (LinearLayout) panel.findViewById(R.id.budgetLayout);
		
		View budgetView = BudgetTextView.create(inflater, budgetLayout, server.serverGroup);
		
		budgetLayout.addView(budgetView);
		
		TextView speedValue = (TextView) panel.findViewById(R.id.speedValue);
		speedValue.setTypeface(typeface);
		server.updateSpeedDisplay(speedValue);
		
		TextView pingValue = (TextView) panel.findViewById(R.id.pingValue);
		pingValue.setTypeface(typeface);
		server.updatePingDisplay(pingValue);
		
		TextView stableValue = (TextView) panel.findViewById(R.id.stableValue);
		stableValue.setTypeface(typeface);
		server.updateStableDisplay(stableValue);
		
		// Stored only after every field is filled; getView, findViewInItem and updateSelection
		// reach the panel solely through this key.
		viewsByKey.put(server.hashCode(), panel);
		
		serverCount++;
	}
	
	public void addAll(Collection objects) {
		// Drops non-CN servers from the given collection when only CN servers are shown
		boolean onlyCn = AppManager.instance.isOnlyShowCn();
		// Removes entries from the caller's collection itself, so the collection must support
		// iterator removal. Called with AioDataPreparer.servers, this keeps the shared list equal
		// to the one shown; AioDataPreparer.allServers keeps them all.
		Iterator<ShadowSocksServer> iter = objects.iterator();
		while (iter.hasNext()) {
			ShadowSocksServer server = iter.next();
			if (onlyCn && !server.isCn()) {
				iter.remove();
			}
		}
		
		// Only the servers that remain reach the adapter and get panels, in the collection's
		// iteration order.
		super.addAll(objects);
		
		for (ShadowSocksServer server : (Collection<ShadowSocksServer>) objects) {
			bindServerView(server);
		}
	}
	
	/**
	 * Copies the varargs into an ArrayList so addAll can remove filtered entries; a null or empty
	 * array adds nothing.
	 */
	public void addServers(ShadowSocksServer...servers) {
		if (servers == null || servers.length == 0) {
			return;
		}
		List<ShadowSocksServer> serverList = new ArrayList<ShadowSocksServer>();
		for (ShadowSocksServer server : servers) {
			serverList.add(server);
		}
		addAll(serverList);
	}
	
	/**
	 * Resets the panel map and the numbering together with the items, so the next bind starts
	 * again at # 1.
	 */
	public void clear() {
		super.clear();
		viewsByKey.clear();
		serverCount = 0;
	}
	
	/**
	 * Does nothing until the activity reports serverReady. Otherwise, after 1500 ms on the main
	 * thread, it replaces the list with the cached servers, which pass through the CN filter of
	 * addAll.
	 */
	public void refreshDelayed() {
		if (activity.serverReady) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				public void run() {
					clear();
					List<ShadowSocksServer> servers = AioDataPreparer.loadCachedServers(activity);
					addAll(servers);
				}
				
			}, 1500);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ShadowSocksServer server = getServerAt(position);
		int hashCode = server.hashCode();
		
		// Unhighlights the previously clicked panel before recording the new key, then hands the
		// clicked server to the activity.
		updateSelection(lastSelectedKey, hashCode);
		
		lastSelectedKey = hashCode;
		selectedPosition = position;
		
		activity.setServer(getServerAt(position));
	}
	
	public void setActivity(AioActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Either key may have no panel, in which case that half is skipped; notifyDataSetChanged then
	 * redraws the list with the changed colours.
	 */
	private void updateSelection(int lastKey, int currentKey) {
		View lastItem = this.viewsByKey.get(lastKey);
		if (lastItem != null) {
			lastItem.setBackgroundColor(Color.TRANSPARENT);

			TextView numberView = (TextView) lastItem.findViewById(R.id.serverNumber);
			numberView.setTextColor(0xff33b5e5);
		}
		
		View currentItem = this.viewsByKey.get(currentKey);
		if (currentItem != null) {
			currentItem.setBackgroundColor(0xffb2cb3a);

			TextView numberView = (TextView) currentItem.findViewById(R.id.serverNumber);
			numberView.setTextColor(2130968590);
		}

		this.notifyDataSetChanged();
	}

	public View findViewInItem(int position, int id) {
		ShadowSocksServer server = getServerAt(position);
		// The server at this position must already have a bound panel, because the map lookup is
		// dereferenced directly.
		return this.viewsByKey.get(server.hashCode()).findViewById(id);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// No resorting happens while a speed test runs. Spinner position 0 keeps the current
		// order, and positions 1 to 4 map to sort modes 2, 3, 4 and 5, that is speed, ping,
		// stability and score.
		if (AppManager.aioActivity.reportSpeedTestRunning()) {
			return;
		}
		if (position == 0) {
			return;
		} else if (position == 1) {
			applySortMode(2);
		} else if (position == 2) {
			applySortMode(3);
		} else if (position == 3) {
			applySortMode(4);
		} else if (position == 4) {
			applySortMode(5);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Codes 11 and 1 call sortByCountry with true and false, and codes 10 and 0 call sortByGroup
	 * the same way. An unknown code sorts nothing but is still saved as the last sort type.
	 */
	public void applySortMode(int sortType) {
		switch (sortType) {
		case 2:
			sortBySpeed();
			break;
		case 5:
			sortByScore();
			break;
		case 3:
			sortByPing();
			break;
		case 4:
			sortByStability();
			break;
		case 11:
			sortByCountry(true);
			break;
		case 1:
			sortByCountry(false);
			break;
		case 10:
			sortByGroup(true);
			break;
		case 0:
			sortByGroup(false);
			break;
		}
		
		AppManager.instance.setLastSortType(sortType);
	}
	
	/**
	 * Sorts every server and shows them again as the shared list, so servers that the CN-only view
	 * left out come back once it is off. Every panel is rebuilt so the numbers follow the new order.
	 */
	private void sortServers(Comparator<ShadowSocksServer> comparator) {
		Collections.sort(AioDataPreparer.allServers, comparator);
		AioDataPreparer.servers = new ArrayList<ShadowSocksServer>(AioDataPreparer.allServers);
		this.clear();
		this.addAll(AioDataPreparer.servers);
	}
	
	/**
	 * Each sort holds lock, so two sorts never rebuild the shared lists at the same time.
	 */
	public void sortBySpeed() {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.SpeedComparator();
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	public void sortByScore() {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.NodeScoreComparator();
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	public void sortByPing() {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.PingComparator();
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	public void sortByStability() {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.ReachRateComparator();
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	public void sortByCountry(boolean asc) {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.CountryComparator(asc);
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	public void sortByGroup(boolean asc) {
		Comparator<ShadowSocksServer> comparator = new ShadowSocksServer.GroupComparator(asc);
		synchronized (lock) {
			sortServers(comparator);
		}
	}
	
	/**
	 * Each flag picks which of its two sort modes the next country or group click uses.
	 */
	private boolean sortedByCountry;
	
	private boolean sortedByGroup;

	public class SortClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (AppManager.aioActivity.reportSpeedTestRunning()) {
				return;
			}
			// Each click toggles between ascending and descending order
			if (view.getId() == R.id.sortByGroupButton) {
				// On the first group click sortedByGroup is false, so mode 10 calls
				// sortByGroup(true) and the flag turns true; the next click uses mode 0.
				applySortMode(sortedByGroup ? 0 : 10);
				sortedByGroup = !sortedByGroup;
				
			} else if (view.getId() == R.id.sortByCountryButton) {
				applySortMode(sortedByCountry ? 1 : 11);
				sortedByCountry = !sortedByCountry;
			}
		}
		
	}
}
