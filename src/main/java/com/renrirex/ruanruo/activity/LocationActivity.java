/*
 * Shows one place on an embedded AMap map and lets the user pass it to an installed map app.
 * onCreate reads a PoiInfo from the launching Intent and drops a marker at its coordinates. It
 * then opens the marker's info window, whose view the map gets from getPoiView through the adapter
 * callbacks. The navigate button in that window leads to onClick, which builds an app-specific
 * view Uri from the same poi fields.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PoiInfo;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends Activity implements View.OnClickListener, AMap.InfoWindowAdapter {
    private PoiInfo poi;
    private MapView mapView;
    private AMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag 2 means the caller sent a serialized PoiInfo under "poiInfo"; any other flag, or
        // none (default 0), means a JSON string under "poi" parsed with Gson. One of the two must
        // be present, since the poi fields are read below without a null check.
        String poi = getIntent().getStringExtra("poi");
        if (getIntent().getIntExtra("flag", 0) == 2) {
            this.poi = (PoiInfo) getIntent().getSerializableExtra("poiInfo");
        } else {
            this.poi = RenrirexContext.gson.fromJson(poi, PoiInfo.class);
        }
        setContentView(R.layout.activity_location);
        RenrirexContext.addActivity(this);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        map.setMapType(1);
        // Set before the marker is added so that showInfoWindow below already builds its window
        // from getPoiView.
        map.setInfoWindowAdapter(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.icon_locate).setOnClickListener(this);
        // Hidden, and onClick ignores its click, so this screen offers no locate action.
        findViewById(R.id.icon_locate).setVisibility(View.GONE);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_dest);
        LatLng ll = new LatLng(this.poi.lat, this.poi.lng);
        MarkerOptions option = new MarkerOptions().position(ll).icon(bitmap).title(this.poi.name).snippet(this.poi.address);
        Marker marker = map.addMarker(option);
        // changeLatLng keeps the zoom of 16 set above and only moves the centre onto the marker.
        map.animateCamera(CameraUpdateFactory.changeLatLng(ll));
        marker.showInfoWindow();
    }

    private View getPoiView() {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_location_poi, null);
        // The width is 80% of the screen, e.g. 864 px on a 1080 px screen; -2 is WRAP_CONTENT for
        // the height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (RenrirexContext.screenWidth * 0.8), -2);
        vg.setLayoutParams(lp);
        TextView tv = (TextView) vg.findViewById(R.id.text);
        // The name goes on the first line and the address in small type below it; a null address
        // becomes an empty string instead of "null".
        tv.setText(Html.fromHtml(String.format("%s<br/><small>%s</small>", this.poi.name,this.poi.address==null?"":this.poi.address)));
        ImageView tine = (ImageView) vg.findViewById(R.id.tine);
        // Traces a downward-pointing triangle from (0,0) to (20,40) to (40,0) in a 40x40 box and
        // fills it half-transparent black (alpha 128 of 255), as the window's pointer.
        Path path = new Path();
        path.lineTo(20, 40);
        path.lineTo(40, 0);
        path.close();
        ShapeDrawable sd = new ShapeDrawable(new PathShape(path, 40, 40));
        sd.setIntrinsicWidth(40);
        sd.setIntrinsicHeight(40);
        sd.getPaint().setARGB(128, 0, 0, 0);
        tine.setImageDrawable(sd);
        vg.findViewById(R.id.btn_nav).setOnClickListener(this);
        return vg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.icon_locate:
                return;
            case R.id.btn_nav:
                // Collects the installed package names so the two map apps can be checked by name;
                // a null list leaves it empty and falls through to the toast.
                List<PackageInfo> infoList = this.getPackageManager().getInstalledPackages(0);
                List<String> packageNames = new ArrayList<String>();
                if (infoList != null) {
                    for (PackageInfo info : infoList) {
                        packageNames.add(info.packageName);
                    }
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The first app wins if both are installed; its Uri passes the coordinates as
                // lat,lng and declares them gcj02.
                if (packageNames.contains("com.baidu.BaiduMap")) {
                    intent.setPackage("com.baidu.BaiduMap");
                    String uri = "bdapp://map/marker?location=%s,%s&title=%s&content=%s&coord_type=gcj02";
                    intent.setData(Uri.parse(String.format(uri,this.poi.lat,this.poi.lng, queryValue(this.poi.name),queryValue(this.poi.address))));
                    startActivity(intent);
                } else if (packageNames.contains("com.autonavi.minimap")) {
                    intent.setPackage("com.autonavi.minimap");
                    String uri = "androidamap://viewMap?poiname=%s&lat=%s&lon=%s&dev=0";
                    intent.setData(Uri.parse(String.format(uri, queryValue(this.poi.name),this.poi.lat,this.poi.lng)));
                    startActivity(intent);
                } else {
                    // Neither app was found, so a short toast asks the user to install one of the
                    // two.
                    Toast.makeText(this, "请安装高德或百度地图手机客户端", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Escapes the characters that end or split a query value; other text, such as Chinese, stays
     * as it is.
     */
    private static String queryValue(String s) {
        // % is replaced first so that the %XX escapes added by the later replaces are not escaped
        // again; e.g. "A&B C" becomes "A%26B%20C".
        return s == null ? "" : s.replace("%", "%25").replace("&", "%26").replace("#", "%23")
                .replace("+", "%2B").replace("=", "%3D").replace(" ", "%20");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the map view and starts MobclickAgent page tracking under the class
        // name; onPause ends both.
        mapView.onResume();
        MobclickAgent.onPageStart(getClass().getName()); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        MobclickAgent.onPageEnd(getClass().getName()); // Statistical page
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Both adapter callbacks build a fresh view from getPoiView, so the window looks the same
        // whichever one the map calls.
        return getPoiView();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return getPoiView();
    }
}
