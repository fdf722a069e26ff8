/*
 * Lets the user pick a place on an AMap map and returns it to the caller as JSON under the "poi"
 * extra with RESULT_OK. When my-location is enabled, the map calls activate, which feeds it the
 * location saved in RenrirexContext, makes that point the first row of the nearby list and starts
 * a paged POI search within 500 metres of it. A search mode swaps the map for a keyword box and a
 * separate result list. Tapping a search result makes it the new centre and returns to map mode.
 * In create-address mode, each camera stop is reverse-geocoded into a region and detail text, and
 * a zone picked in ChoseZoneActivity is forward-geocoded to move the camera. The callbacks
 * coordinate through nearByItems, searchItems, cPoi, the page counters and the isCreateAdress and
 * isTouch flags.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.renrirex.ruanruo.activity.user.ChoseZoneActivity;
import com.renrirex.ruanruo.adapter.PoiAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址控件
 */
public class LocateActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        XListView.IXListViewListener, LocationSource {
    protected static final String TAG = LocateActivity.class.getSimpleName();
    /**
     * Request code for the ChoseZoneActivity launch; onActivityResult matches it to handle the
     * picked zone.
     */
    public static final int modify_live = 0x1013;

    private Dialog loading = null;
    /**
     * onLoadMore pages the nearby search around this point. activate adds this very object as the
     * first nearby row.
     */
    private PoiInfo cPoi = new PoiInfo(); // 当前附近搜索的中心位置
    private AMap map;
    private MapView mapView;
    private TextView title;
    private TextView okBtn;
    private Marker marker;
    private ImageView clearIcon, searchIcon;
    private EditText editText;
    private ViewGroup mapContainer;
    private XListView listView;
    private PoiAdapter adapter;
    /**
     * Separate page counters for keyword search and nearby search. Each is reset to 1 whenever its
     * list is rebuilt and incremented by onLoadMore.
     */
    private int currentPage = 1, currentNearPage = 1;
    /**
     * The last submitted keyword. Load-more in search mode pages this value, not the current text
     * in the box.
     */
    private String searchedKeyword = null;
    /**
     * The adapter is pointed at one of these two lists by reference, so appending to the shown
     * list and notifying the adapter refreshes the screen.
     */
    private List<PoiInfo> nearByItems = new ArrayList<PoiInfo>();
    private List<PoiInfo> searchItems = new ArrayList<PoiInfo>();

    // 自建地址
    private TextView createLoc = null;
    private ImageView createLocIcon = null;
    private GeocodeSearch geocoderSearch = null;
    /**
     * Camera target at the last camera stop in create mode; these become the coordinates of a
     * self-created address.
     */
    private double createLat;
    private double createLng;
    private String address = null; // 省
    private String locName = null; // 城市
    /**
     * Province followed by city (or district). It is shown as the region and stripped from the
     * front of the formatted address to leave the detail part.
     */
    private String endAdress = null;
    private ScrollView createAdressLayout = null;
    /**
     * While true, every camera stop triggers a reverse-geocode query.
     */
    private boolean isCreateAdress = false;
    private TextView pickLiveContent = null;
    private EditText detailedAdressContent = null;
    private TextView adressTypeContent = null;
    private Intent fromIntent = null;
    private boolean isFromCreateDomain = false;
    /**
     * Suppresses one nearby-list rebuild after a camera move the code itself caused; see
     * onRegeocodeSearched and onItemClick.
     */
    private boolean isTouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);
        RenrirexContext.addActivity(this);

        fromIntent = getIntent();
        // A missing extra leaves the flag false, so the screen opens in plain map mode.
        if (fromIntent.hasExtra("isCreateDomain")) {
            isFromCreateDomain = fromIntent.getBooleanExtra("isCreateDomain", false);
        }

        // Only keyword search shows this dialog, and poiSearchListener hides it; outside taps
        // cannot dismiss it.
        loading = new CustomLoadingDialog(LocateActivity.this);
        loading.setCanceledOnTouchOutside(false);

        listView = (XListView) findViewById(R.id.poi_list);
        adapter = new PoiAdapter(this);
        // The screen starts in map mode, so the adapter starts on the nearby list.
        adapter.setItems(nearByItems);
        listView.setAdapter(adapter);

        title = (TextView) findViewById(R.id.title);
        editText = (EditText) findViewById(R.id.edit_keyword);
        clearIcon = (ImageView) findViewById(R.id.icon_clean);
        searchIcon = (ImageView) findViewById(R.id.icon_search);
        mapContainer = (ViewGroup) findViewById(R.id.map_container);
        okBtn = (TextView) findViewById(R.id.btn_ok);

        listView.setOnItemClickListener(this);
        // Refresh and load-more stay off until a search delivers a non-empty page; the listeners
        // then enable load-more.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        // Must run after isFromCreateDomain is read, because it enters create mode directly when
        // that flag is set.
        initCreateAdressView();

        findViewById(R.id.back).setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        findViewById(R.id.icon_locate).setOnClickListener(this);
        // The locate icon is hidden, so its branch in onClick only runs if the icon is made
        // visible elsewhere.
        findViewById(R.id.icon_locate).setVisibility(View.GONE);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the box holds text.
                if (s != null && s.length() > 0)
                    clearIcon.setVisibility(View.VISIBLE);
                else
                    clearIcon.setVisibility(View.GONE);
            }
        });

        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs onCreate before getMap; the lifecycle methods below forward the other
        // events to it.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChangeFinish(CameraPosition arg0) {
                // Only in create mode: the new centre is stored and reverse-geocoded within 1000
                // metres. The result arrives in onRegeocodeSearched.
                if (isCreateAdress) {
                    LatLng l = arg0.target;
                    createLat = l.latitude;
                    createLng = l.longitude;
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(l.latitude,
                            l.longitude), 1000, "autonavi");
                    geocoderSearch.getFromLocationAsyn(query);
                }
            }

            @Override
            public void onCameraChange(CameraPosition arg0) {
            }
        });
        // Zoom is set before any location arrives, so the first fix is shown at level 16.
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        map.getUiSettings().setMyLocationButtonEnabled(true);// 显示默认的定位按钮
        map.setMapType(AMap.MAP_TYPE_NORMAL);// 设置地图模式
        // Enabling my-location after setting this activity as the source makes the map call
        // activate.
        map.setLocationSource(this);
        map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        map.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。

    }

    /**
     * Finds the create-address widgets and registers clicks for the region picker and the
     * address-type field.
     */
    private void initCreateAdressView() {
        createLoc = (TextView) findViewById(R.id.create_loc);
        createLoc.setOnClickListener(this);
        createLocIcon = (ImageView) findViewById(R.id.icon_create_loc);
        createAdressLayout = (ScrollView) findViewById(R.id.create_layout);

        pickLiveContent = (TextView) findViewById(R.id.pick_live_content);
        pickLiveContent.setOnClickListener(this);
        detailedAdressContent = (EditText) findViewById(R.id.detailed_address_content);
        adressTypeContent = (TextView) findViewById(R.id.adress_type_content);
        adressTypeContent.setOnClickListener(this);

        if (isFromCreateDomain) {
            createAdressLayout();
        }
    }

    /**
     * Creates the geocoder used by both the camera listener and onActivityResult. Both depend on
     * this having run first, which createAdressLayout ensures before setting isCreateAdress.
     */
    private void mapForLive() {
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // A code of 0 is treated as success; any other code, or a result without a
                // formatted address, only shows a toast.
                if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                        address = result.getRegeocodeAddress().getProvince(); // 省
                        locName = result.getRegeocodeAddress().getCity(); // 城市
                        // When the city is empty or blank, the district stands in as the second
                        // part of the region.
                        if (locName == null || locName.trim().equals("")) {
                            locName = result.getRegeocodeAddress().getDistrict(); // 区县
                        }
                        // For example, if the province is "广东省", the city is "深圳市" and the
                        // formatted address is "广东省深圳市南山区X路", the region shows "广东省深圳市" and the
                        // detail box gets "南山区X路".
                        endAdress = address + locName;
                        pickLiveContent.setText(endAdress);
                        detailedAdressContent.setText(result.getRegeocodeAddress().getFormatAddress().replaceFirst(endAdress, ""));

                        // The first result after isTouch is cleared only sets it again. A pan
                        // caused by tapping a list item therefore does not wipe the list; later
                        // pans by the user rebuild it.
                        if (isTouch) {
                            PoiInfo poi = new PoiInfo(createLat, createLng, result.getRegeocodeAddress().getFormatAddress().replaceFirst(endAdress, ""),
                                    result.getRegeocodeAddress().getFormatAddress().replaceFirst(endAdress, ""));

                            cPoi.lat = poi.lat;
                            cPoi.lng = poi.lng;
                            cPoi.address = poi.address;
                            // The geocoded point becomes the centre and the single checked row,
                            // then page 1 of nearby POIs is fetched around it.
                            nearByItems.clear();
                            nearByItems.add(poi);
                            adapter.setCheckedPosition(0);
                            adapter.notifyDataSetChanged();
                            currentNearPage = 1;
                            nearbySearch(poi, "", currentNearPage);

                        } else {
                            isTouch = true;
                        }

                    } else {
                        Toast.makeText(LocateActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LocateActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                }
            }

            // Handles the forward geocode of a zone picked in ChoseZoneActivity. Moving the camera
            // here, in create mode, triggers a reverse geocode that fills the region and detail
            // fields.
            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
                if (rCode == 0) {
                    if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
                        // Only the first candidate is used.
                        GeocodeAddress address = result.getGeocodeAddressList().get(0);
                        if (address == null || address.getLatLonPoint() == null) {
                            Toast.makeText(LocateActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                        } else {
                            map.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(address.getLatLonPoint().getLatitude(), address.getLatLonPoint().getLongitude())));
                            Toast.makeText(LocateActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(LocateActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LocateActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Appends each page of nearby POIs to nearByItems behind the centre row.
     */
    private PoiSearch.OnPoiSearchListener nearbySearchListener = new PoiSearch.OnPoiSearchListener() {

        @Override
        public void onPoiSearched(PoiResult result, int code) {
            // Load-more is stopped first so the footer resets even when the call failed. A
            // non-zero code leaves the list and load-more state unchanged.
            listView.stopLoadMore();
            if (code == 0) {
                List<PoiItem> pois = result.getPois();
                // An empty page means the results are exhausted, so load-more is turned off.
                if (pois == null || pois.isEmpty()) {
                    listView.setPullLoadEnable(false);
                } else {
                    PoiInfo top = null;
                    if (nearByItems.size() > 0) {
                        top = nearByItems.get(0);

                        // This runs on every page, so the detail box is reset to the centre's
                        // address each time results arrive.
                        detailedAdressContent.setText(top.address);
                    }
                    for (PoiItem p : pois) {
                        // A POI whose title and snippet both equal the centre's name and address
                        // is skipped. This keeps the centre from appearing twice when it is itself
                        // a POI.
                        if (top != null && p.getTitle().equals(top.name)
                                && p.getSnippet().equals(top.address))
                            continue;
                        nearByItems.add(new PoiInfo(p.getLatLonPoint().getLatitude(), p
                                .getLatLonPoint().getLongitude(), p.getTitle(), p.getSnippet()));
                    }
                    adapter.notifyDataSetChanged();
                    listView.setPullLoadEnable(true);
                }
            }
        }

        @Override
        public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
        }

    };

    /**
     * Appends keyword results to searchItems; the list is cleared by the OK button before page 1
     * is requested.
     */
    private PoiSearch.OnPoiSearchListener poiSearchListener = new PoiSearch.OnPoiSearchListener() {

        @Override
        public void onPoiSearched(PoiResult result, int code) {
            listView.stopLoadMore();
            // Hidden for every outcome, including failure, because search always shows it.
            loading.hide();
            if (code == 0) {
                List<PoiItem> pois = result.getPois();
                if (pois == null || pois.isEmpty()) {
                    listView.setPullLoadEnable(false);
                } else {
                    for (PoiItem p : pois) {
                        searchItems.add(new PoiInfo(p.getLatLonPoint().getLatitude(), p
                                .getLatLonPoint().getLongitude(), p.getTitle(), p.getSnippet()));
                    }
                    adapter.notifyDataSetChanged();
                    listView.setPullLoadEnable(true);
                }
            }
        }

        @Override
        public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
        }
    };


    /**
     * Pipe-separated category codes passed as the type filter of the nearby search; keyword search
     * passes none.
     */
    String category = "050000|060000|070000|080000|100000|110000|120000|150000|180000|190000|200000|010000|020000|030000|040000|090000|130000|140000|160000";

    /**
     * Starts an async keyword search limited to the saved city, 20 results per page. Results go to
     * poiSearchListener.
     */
    private void search(String keyword, int page) {
        // Runs of spaces become "|" separators, so "coffee  shop" is sent as "coffee|shop".
        keyword = TextUtils.join("|", keyword.split("[ ]+"));
        PoiSearch.Query query = new PoiSearch.Query(keyword, null,
                RenrirexContext.getLocation().city);
        query.setPageSize(20);
        query.setPageNum(page);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(poiSearchListener);
        poiSearch.searchPOIAsyn();
        hideSoftInput();
        loading.show();
    }

    /**
     * Starts an async search for POIs of the listed categories within 500 metres of the given
     * point, 20 per page. Results go to nearbySearchListener.
     */
    private void nearbySearch(PoiInfo poi, String keyword, int page) {
        PoiSearch.Query query = new PoiSearch.Query("", category,
                RenrirexContext.getLocation().city);
        query.setPageSize(20);
        query.setPageNum(page);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(poi.lat, poi.lng), 500, true));
        poiSearch.setOnPoiSearchListener(nearbySearchListener);
        poiSearch.searchPOIAsyn();
        hideSoftInput();
    }

    /**
     * Switches between map mode and search mode by swapping visibility, the adapter's list, the OK
     * button label and the keyboard. The list view tag records which mode is active.
     */
    private void toggleSearch() {
        if (editText.getVisibility() == View.VISIBLE) {

            listView.setTag(R.string.app_name, "map");
            // The first nearby row is the centre, so more than one row means a search page arrived
            // and more may follow.
            if (nearByItems.size() > 1) {
                listView.setPullLoadEnable(true);

            } else
                listView.setPullLoadEnable(false);

            editText.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            adapter.setItems(nearByItems);
            adapter.notifyDataSetChanged();
            okBtn.setText("确定");
            hideSoftInput();
        } else {
            listView.setTag(R.string.app_name, "search");
            // Load-more is allowed only when the box already holds text.
            if (editText.getText().length() > 0) {
                clearIcon.setVisibility(View.VISIBLE);
                listView.setPullLoadEnable(true);
            } else
                listView.setPullLoadEnable(false);

            // When opened for domain creation, the create-address entry is hidden while searching.
            if (isFromCreateDomain) {
                createLoc.setVisibility(View.GONE);
            }
            editText.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            adapter.setItems(searchItems);
            adapter.notifyDataSetChanged();
            okBtn.setText("搜索");
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Back leaves search mode first and finishes the activity only from map mode; both cases
     * consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editText.getVisibility() == View.VISIBLE) {
                toggleSearch();
            } else {
                finish();
            }
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Dispatches clicks by view id. The back and OK buttons behave according to the current mode.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                if (editText.getVisibility() == View.VISIBLE) {
                    toggleSearch();
                } else {
                    finish();
                }
                break;
            case R.id.icon_clean:
                editText.setText("");
                clearIcon.setVisibility(View.GONE);
                break;
            case R.id.icon_search:
                toggleSearch();
                break;
            case R.id.icon_locate:
                LocationInfo loc = RenrirexContext.getLocation();
                // The saved location is searched as page 1, but the nearby list is not cleared, so
                // the results are appended to it.
                PoiInfo poi = new PoiInfo(loc.lat, loc.lng, "我的位置", loc.place);
                nearbySearch(poi, "", 1);
                break;
            case R.id.btn_ok:
                if (editText.getVisibility() == View.VISIBLE) {
                    String keyword = editText.getText().toString();
                    if (!TextUtils.isEmpty(keyword)) {

                        // A new keyword restarts paging and empties the old results before the
                        // request.
                        currentPage = 1;
                        searchedKeyword = keyword;
                        searchItems.clear();
                        adapter.notifyDataSetChanged();
                        search(keyword, currentPage);
                    }
                } else {
                    Intent intent = getIntent();
                    // Returns whichever row the adapter has marked checked, in the mode currently
                    // shown.
                    PoiInfo mpoi = adapter.getItem(adapter.getCheckedPosition());
                    intent.putExtra("poi", RenrirexContext.gson.toJson(mpoi)); // 转换成Json数据
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.create_loc:
                createAdressLayout();
                break;
            case R.id.pick_live_content:
                // The launching intent is reused and retargeted, so its extras travel to the zone
                // picker.
                Intent intent = getIntent();
                intent.setClass(this, ChoseZoneActivity.class);
                startActivityForResult(intent, modify_live);
                break;
            default:
                break;
        }
    }

    /**
     * Accepts only a non-blank detail address. The result uses the detail as name and region plus
     * detail as address, at the last camera centre.
     */
    private void submitCreateLoc() {
        if (detailedAdressContent.getText().toString().trim() != null && !detailedAdressContent.getText().toString().trim().equals("")) {
            Intent intent = getIntent();
            PoiInfo poi = new PoiInfo(createLat, createLng, detailedAdressContent.getText().toString().trim(),
                    pickLiveContent.getText().toString().trim() + detailedAdressContent.getText().toString().trim());
            intent.putExtra("poi", RenrirexContext.gson.toJson(poi)); // 转换成Json数据
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "请填写你的详细地址",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entering create mode removes the destination marker and creates a new geocoder.
     */
    private void createAdressLayout() {
        isCreateAdress = true;
        if (marker != null)
            marker.remove();
        createLocIcon.setVisibility(View.VISIBLE);
        mapForLive();
    }

    /**
     * Leaves create mode and restores the map-mode widgets. It places a destination marker at the
     * saved location and replaces any earlier one.
     */
    private void fromCreateAdress() {
        hideSoftInput();
        isCreateAdress = false;
        listView.setTag(R.string.app_name, "map");
        if (nearByItems.size() > 1) {
            listView.setPullLoadEnable(true);

        } else {
            listView.setPullLoadEnable(false);
        }

        // 更新mark点
        LocationInfo location = RenrirexContext.getLocation();
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.map_dest); // 添加一个mark
        MarkerOptions option = new MarkerOptions().position(new LatLng(location.lat, location.lng))
                .icon(bitmap);
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(option);

        title.setText("选择位置");
        okBtn.setText("确定");
        createLoc.setVisibility(View.VISIBLE);
        createLocIcon.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        createAdressLayout.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Selects the tapped row and pans the map to it. In search mode it also makes the row the new
     * nearby centre.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long rowId) {
        // The pan below fires a camera stop; clearing isTouch stops that reverse geocode from
        // rebuilding the list.
        isTouch = false;
        // The listener's positions count one row before the first item, so a tap reported as 1
        // selects item 0.
        position -= 1; // 列表位置减一
        adapter.setCheckedPosition(position); // 记录选择的位置
        PoiInfo poi = adapter.getItem(position);
        adapter.notifyDataSetChanged();
        LatLng ll = new LatLng(poi.lat, poi.lng);
        map.animateCamera(CameraUpdateFactory.changeLatLng(ll));

        // The search result becomes the only nearby row, checked at index 0. The view returns to
        // map mode before nearby page 1 is fetched around it.
        if (editText.getVisibility() == View.VISIBLE) {
            cPoi.lat = poi.lat;
            cPoi.lng = poi.lng;
            cPoi.address = poi.address;
            nearByItems.clear();
            nearByItems.add(poi);
            adapter.setCheckedPosition(0);
            currentNearPage = 1;
            toggleSearch();
            nearbySearch(poi, "", currentNearPage);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        String keyword = searchedKeyword;
        // In search mode the page advances only when a keyword has been searched; otherwise the
        // next nearby page is fetched around cPoi.
        if (editText.getVisibility() == View.VISIBLE) {//搜索模式
            if (!TextUtils.isEmpty(keyword)) {
                currentPage++;
                search(keyword, currentPage);
            } else {
                listView.stopLoadMore();
            }
        } else { // 附近
            // Nearby paging always uses cPoi, which every list rebuild updates.
            currentNearPage++;
            nearbySearch(cPoi, "", currentNearPage);
        }
    }

    /**
     * Closes the keyboard opened for the search box; both search methods call it.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed so that no window stays attached to the finished activity.
        super.onDestroy();
        loading.dismiss();
        mapView.onDestroy();
    }

    // 地图源
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // 用已保存的位置作为定位结果
        Location l = new Location("customer");
        // The location saved in RenrirexContext is reported to the map as the current position
        // instead of a live fix.
        LocationInfo location = RenrirexContext.getLocation();
        l.setLatitude(location.lat);
        l.setLongitude(location.lng);
        // Zero accuracy reports the fix as exact.
        l.setAccuracy(0);
        l.setAltitude(location.altitude);
        l.setBearing(location.bearing);
        listener.onLocationChanged(l);

        // The nearby list restarts with cPoi as its only checked row, and then nearby page 1 is
        // requested around it.
        adapter.setCheckedPosition(0);
        nearByItems.clear();
        cPoi.lat = location.lat;
        cPoi.lng = location.lng;
        cPoi.name = location.place;
        cPoi.address = location.place;
        nearByItems.add(cPoi);
        adapter.notifyDataSetChanged();
        currentNearPage = 1;
        nearbySearch(cPoi, "", currentNearPage);
    }

    @Override
    public void deactivate() {
        // Clears the shared listener field in RenrirexContext when the map stops locating.
        RenrirexContext.locationChangedListener = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case modify_live:
                    Bundle bd = data.getExtras();
                    // These province codes are rejected with a prompt to choose a valid city, and
                    // no geocoding happens.
                    if (bd.getInt("province") == 100 || bd.getInt("province") == 400) {
                        Toast.makeText(this, "请选择有效城市",
                                Toast.LENGTH_SHORT).show();
                    } else if (bd.getInt("province") == 71 || bd.getInt("province") == 81 || bd.getInt("province") == 82) {
                        Toast.makeText(this, "请选择有效城市",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The picked city name is geocoded within the picked province;
                        // onGeocodeSearched then moves the camera there.
                        GeocodeQuery query = new GeocodeQuery(ZoneCode.getCityFromCode(bd.getInt("province"), bd.getInt("city")), ZoneCode.getProvincefromcode(bd.getInt("province")));
                        geocoderSearch.getFromLocationNameAsyn(query);
                        // Province and city are stored right away, but the next reverse geocode
                        // overwrites them.
                        address = ZoneCode.getProvincefromcode(bd.getInt("province")); // 省
                        locName = ZoneCode.getCityFromCode(bd.getInt("province"), bd.getInt("city")); // 城市
                    }

                    break;
                default:
                    break;
            }
        }
    }

}
