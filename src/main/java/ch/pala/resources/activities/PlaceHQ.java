/*
 * An Android screen where the player drags their headquarters marker on the shared map to a new
 * spot and submits it. onResume takes the singleton MapView, puts it in HQ place mode, and adds a
 * range circle and an HQ marker. It also installs a touch listener that posts refreshes moving
 * both and recounting the colony markers in range. The build button posts the new latitude and
 * longitude. On success, colony levels and production and their region totals are rescaled against
 * the affected list, then saved before the screen closes. onPause detaches the map and clears its
 * listener and place mode.
 */
package ch.pala.resources.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.map.core.graphics.MapPaint;
import ch.pala.resources.map.core.graphics.PaintStyle;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;
import ch.pala.resources.map.view.layer.overlay.CircleLayer;
import ch.pala.resources.map.HqMarkerOverlay;
import ch.pala.resources.map.MarkerOverlay;
import ch.pala.resources.map.MapView;
import ch.pala.resources.map.NumberUtils;
import ch.pala.resources.PlayerData;
import ch.pala.resources.data.Colony;
import ch.pala.resources.data.ColonyRegion;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.services.ResourcesService;
import ch.pala.resources.utilities.Utils;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.dialogs.ProgressDialog;

import com.android.volley.VolleyError;

import external.lib.core.util.cleanup.ResourceCleaner;

import java.util.ArrayList;
import java.util.List;

public class PlaceHQ extends Activity {
	private PlayerData player;
	private GeoPoint hq;
	private MapView map;
	private HqMarkerOverlay hqrenderer;
	private CircleLayer hqcircle;
	/**
	 * Multiplier given to a level-1 colony that falls inside the new range; passed to
	 * sendHqPosition when the build button is pressed.
	 */
	private double levelfactor = 1.0d;
	private float range = 100f;
	/**
	 * True while a touch near the HQ is being dragged; while set, touch events are not forwarded
	 * to the map, so it does not pan.
	 */
	private boolean isDragging;
	private int hqlevel = 1;
	/**
	 * Set in onCreate to twice the touch radius converted by NumberUtils.toDistance, and compared
	 * against geo distances in the touch listener.
	 */
	private double clicktolerance = 200d;

	private MapPaint fill, stroke;

	private RelativeLayout mapcontainer_outerwindow;
	private Button oksave, cancel;
	private TextView affectedText, helptext;
	/**
	 * Ids of influenceable markers within range at the last refresh; rebuilt by each refresh and
	 * read in onSuccess to decide which colonies change level.
	 */
	private ArrayList<Long> colonyaffected = new ArrayList<>();

	/**
	 * Created with the activity on the main thread, so posted refreshes run on the UI thread after
	 * the touch callback returns.
	 */
	Handler handler = new Handler();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(Game.createLocalizedContext(base));
	}

	/**
	 * Captures one touch position so that each posted refresh uses the point from its own event.
	 */
	public class AffectedColoniesRefresh implements Runnable {
		private GeoPoint point;

		public AffectedColoniesRefresh(GeoPoint point) {
			this.point = point;
		}

		public void run() {
			refreshAffectedColonies(point);
		}
	}

	/**
	 * Method to obtain affected colonies from coordinates
	 *
	 * @param position the new HQ position
	 */
	private void refreshAffectedColonies(GeoPoint position) {
		// Moves marker and circle first, then rebuilds the affected list from scratch. Every layer
		// in group 5 is cast to MarkerOverlay, so that group must hold only those. With range 100,
		// a marker 80 away is flagged and counted, and one 120 away is unflagged.
		// Non-influenceable markers are left untouched.
		this.hqrenderer.moveTo(position);
		this.hqrenderer.requestRedraw();
		this.hqcircle.setCenter(position);
		this.hqcircle.requestRedraw();
		this.colonyaffected.clear();
		for (MapLayer l : this.map.getLayerManager().getLayers(5)) {
			MarkerOverlay tempmarker = ((MarkerOverlay) l);
			if (tempmarker.isInfluenceable()) {
				if (l.getLocation().distanceTo(position) <= this.range) {
					tempmarker.setInfluenced(true);
					this.colonyaffected.add(tempmarker.getId());
				} else {
					tempmarker.setInfluenced(false);
				}
			}
		}
		this.affectedText.setText(Game.context.getString(R.string.beeinflussteanlage) + this.colonyaffected.size());
	}

	private static MapPaint createPaint(int color, int strokeWidth, PaintStyle style) {
		MapPaint paint = ch.pala.resources.map.view.platform.graphics.PaintFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Game.setCurrentActivity(this);
		this.player = Game.getGameData().getPlayerData();
		this.hq = Game.getGameData().getPlayerData().getHqPosition();
		this.levelfactor = this.player.getLevelFactor();
		this.range = (float) this.player.getHqRange();
		this.hqlevel = this.player.getHqLevel();
		// If toDistance yields 50, the tolerance is 100, and the help text shows "100" after the
		// int cast.
		this.clicktolerance = NumberUtils.toDistance(Game.getGameData().getSettingsLoader().getTouchRadius()) * 2;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.BLACK);

		}
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_placemarker);

		this.mapcontainer_outerwindow = findViewById(R.id.mapview_hq);

		this.oksave = findViewById(R.id.placehq_but_build);
		this.cancel = findViewById(R.id.placehq_but_cancel);
		this.affectedText = findViewById(R.id.hq_affectedFAtext);
		this.helptext = findViewById(R.id.placementhint);
		String helptextstring = Game.context.getResources().getString(R.string.placehq_helptext, String.valueOf((int) this.clicktolerance));
		this.helptext.setText(helptextstring);
		// Stays disabled until a touch near the HQ enables it, so an unmoved position cannot be
		// sent.
		this.oksave.setEnabled(false);
	}
	@Override
	protected void onDestroy() {
		ResourceCleaner.release();
		Game.setCurrentActivity(null);
		super.onDestroy();
		Utils.log("PlaceHQ DESTROY");
	}

	@Override
	protected void onPause() {
		// The map is a singleton view; Android requires removing it from this container before
		// another screen can add it to its own.
		this.mapcontainer_outerwindow.removeAllViews();
		this.map.pauseMap();
		// onResume sets both again; the scanner shows the same map meanwhile.
		this.map.setOnTouchListener(null);
		this.map.setHQPlaceMode(false);
		Game.setInBackground(false);
		super.onPause();
		// Restarts the tracker service only when the preference is on and settings are loaded;
		// onResume stops it while this screen is shown.
		if (Game.getPrefBoolean("opt_trackerservice", false) && Game.getGameData().getSettingsLoader().isReady()) {
			this.startService(new Intent(this, ResourcesService.class));
		}
		Utils.log("PlaceHQ PAUSE");
	}

	@Override
	protected void onResume() {
		// Called before getInstance, which returns the shared map used below.
		MapView.prepare();

		this.map = MapView.getInstance();
		this.map.setHQPlaceMode(true);
		this.map.resumeMap();
		this.mapcontainer_outerwindow.addView(this.map);
		// Centres on the player's current position, not on the HQ.
		this.map.setCenter(PlayerData.getInstance().getPosition());

		// Fill and stroke share the last three colour arguments and differ in the first (50
		// against 255), in width and in style.
		this.fill = createPaint(
				ch.pala.resources.map.view.platform.graphics.PaintFactory.INSTANCE.createColor(50, 62, 143, 30), 0, PaintStyle.FILL);
		this.stroke = createPaint(ch.pala.resources.map.view.platform.graphics.PaintFactory.INSTANCE.createColor(255, 62, 143, 30), 2, PaintStyle.STROKE);

		this.hqcircle = new CircleLayer(this.hq, this.range, fill, stroke);
		this.hqrenderer = new HqMarkerOverlay(this.player.getHqId(), this.hqlevel, this.player.getHqName(), this.player.getHqColor(), this.hq, this.hqcircle, this.map, this.player.getHqFlag());
		// The refresh and onSuccess rely on these group numbers: 4 for the circle, 5 for colony
		// markers, 6 for HQ markers.
		this.map.getLayerManager().getLayers(4).add(this.hqcircle);
		this.map.getLayerManager().getLayers(6).add(this.hqrenderer);
		// Touch-Listener setzen
		this.map.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				double distance = 0;
				GeoPoint position = map.getMapViewProjection().fromPixels((int) event.getX(), (int) event.getY());
				// An unprojectable point returns false without forwarding the event to the map.
				if (position == null) {
					return false;
				}
				// Measured from the stored HQ position read in onCreate, not from the marker's
				// current location, so a drag is caught only within tolerance of that original
				// point.
				distance = position.distanceTo(hq);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						if (distance <= clicktolerance) {
							isDragging = true;
							AffectedColoniesRefresh refresh = new AffectedColoniesRefresh(position);
							handler.post(refresh);
							oksave.setEnabled(true);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (distance <= clicktolerance) {
							isDragging = true;
							AffectedColoniesRefresh refresh = new AffectedColoniesRefresh(position);
							handler.post(refresh);
							oksave.setEnabled(true);
						}
						break;
					// Clearing the flag here means the check below forwards this ACTION_UP to the
					// map and the listener returns false.
					case MotionEvent.ACTION_UP:
						if (isDragging) {
							isDragging = false;
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					default:
						break;
				}
				// Touches not dragging the HQ are passed to the map so it keeps its normal panning
				// and zooming.
				if (!isDragging) {
					map.onTouchEvent(event);
				}
				return isDragging;
			}
		});

		this.oksave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled during the request; only onFailure re-enables them,
				// and success closes the screen.
				oksave.setEnabled(false);
				cancel.setEnabled(false);
				// Sends the marker's current position, which the last refresh set.
				sendHqPosition(hqrenderer.getHqPosition(), levelfactor);
			}
		});
		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		super.onResume();

		try {
			// Stops the tracker service while this screen is in the foreground; any exception is
			// only printed.
			this.stopService(new Intent(this, ResourcesService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Game.setCurrentActivity(this);
		Game.setInBackground(true);
	}

	private void sendHqPosition(final GeoPoint pos, final double levelfactor) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.show();
		HttpRequest request = new HttpRequest(true);
		request.setCallback(new RequestCallback() {
			@Override
			public void onSuccess(String result) {
				Utils.showToast(PlaceHQ.this, Game.context.getString(R.string.hqplatziert));
				progressDialog.hide();
				// Stores the new position, then updates every group-6 marker whose id matches the
				// player's HQ id with position, level, icon and range radius.
				Game.getGameData().getPlayerData().setHqPosition(pos);

				for (MapLayer hqlayer : map.getLayerManager().getLayers(6)) {
					HqMarkerOverlay tempmarker = ((HqMarkerOverlay) hqlayer);
					if (tempmarker.getId().longValue() == player.getHqId()) {
						tempmarker.moveTo(pos);
						tempmarker.setLevel(player.getHqLevel());
						tempmarker.updateIcon();
						tempmarker.getRangeCircle().setRadius((float) player.getHqRange());
						hqlayer.requestRedraw();
					}
				}
				// Colonies that left the range drop back to level 1: level 1.5 with production 30
				// becomes production 20, level 1. Colonies at exactly level 1 that entered it gain
				// the factor: with factor 1.5, production 20 becomes 30. Other cases keep their
				// values.
				Colony tempcolony = null;
				ColonyRegion tempregion;
				List<Long> colonyLayers = Game.getGameData().getFaLoader().getIds();
				for (long key : colonyLayers) {
					tempcolony = Game.getGameData().getFaLoader().getFa(key);
					tempregion = Game.getGameData().getFaLoader().getRegion(tempcolony.getRegionId());
					double regionx = tempregion.getStorage(), regiony = tempregion.getProduction();
					double colonyx = tempcolony.getStorage(), colonyy = tempcolony.getProduction();
					double colonylevel = tempcolony.getLevel();
					if (colonylevel > 1d && !colonyaffected.contains(tempcolony.getId())) {
						tempcolony.setProduction(colonyy / colonylevel);
						tempcolony.setLevel(1.0d);
					} else if (colonylevel == 1d && colonyaffected.contains(tempcolony.getId())) {
						tempcolony.setProduction(colonyy * levelfactor);
						tempcolony.setLevel(levelfactor);
					}
					// Region totals swap the colony's old values for its new ones; since storage
					// is not changed above, only the production difference reaches the region.
					tempregion.setStorage((regionx - colonyx) + tempcolony.getStorage());
					tempregion.setProduction((regiony - colonyy) + tempcolony.getProduction());
					// Colonies without a marker are updated in data only.
					if (tempcolony.getMarker() != null) {
						tempcolony.getMarker().setLevel(tempcolony.getLevel());
						tempcolony.getMarker().requestRedraw();
					}
				}
				Game.getGameData().getFaLoader().save(false, "PlaceHQ270");
				Game.getGameData().getFaLoader().save(false, "PHQ271");
				finish();
			}

			@Override
			public void onError(VolleyError error) {
				onFailure();
				Utils.showToast(PlaceHQ.this, Game.context.getString(R.string.verbindungsfehler));
			}

			@Override
			public void onFailure() {
				progressDialog.hide();
				oksave.setEnabled(true);
				cancel.setEnabled(true);
			}
		});
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Coordinates are sent as decimal strings under the keys lat and lon.
		nameValuePairs.add(new NameValuePair("lat", String.valueOf(pos.getLatitude())));
		nameValuePairs.add(new NameValuePair("lon", String.valueOf(pos.getLongitude())));
		request.post("https://ssl2.hqserver.example/2760/HQNewPosition.php", nameValuePairs);
	}
}
