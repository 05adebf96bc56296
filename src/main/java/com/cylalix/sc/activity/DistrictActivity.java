/*
 * Walks a three-level JSON tree with one list. province and city record how far the user has gone,
 * and show() refills the same names list and adapter for each level. A tap picks the next level
 * from the array at the tapped position, and a tap on a county ends with the result. onBackPressed
 * undoes one level at a time.
 */
package com.cylalix.sc.activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.util.FileUtil;

/**
 * District picker: province, then city, then county, from res/raw/district.json. The choice is
 * returned with result code 121 and extra "result_data" = "province city county" (space-separated).
 * Back goes up one level, and from the provinces closes the screen.
 */
public class DistrictActivity extends BaseActivity {
	/**
	 * Expected shape: an array of objects with "name" and "cities". Each city has a "name" and
	 * "counties", which is a plain array of strings.
	 */
	private JSONArray provinces;
	private JSONArray cities;
	private String province;
	private String city;
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView txtDistrictTitle;

	@Override
	protected void initPageName() {
		mPageName = "DistrictActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_district);
		txtDistrictTitle = (TextView) findViewById(R.id.txtDistrictTitle);
		ListView lvDistrict = (ListView) findViewById(R.id.lvDistrict);
		Button btnBack = (Button) findViewById(R.id.btnDistrictBack);

		try {
			provinces = new JSONArray(FileUtil.readFileInString(getResources().openRawResource(R.raw.district), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed data leaves an empty province list instead of stopping the screen.
			provinces = new JSONArray();
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		lvDistrict.setAdapter(adapter);
		lvDistrict.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Which level is showing follows from which of province and city are still
					// null; position indexes the array shown at that level.
					if (province == null) {
						province = provinces.getJSONObject(position).getString("name");
						cities = provinces.getJSONObject(position).getJSONArray("cities");
						showCities();
					} else if (city == null) {
						city = cities.getJSONObject(position).getString("name");
						showCounties(cities.getJSONObject(position).getJSONArray("counties"));
					} else {
						Intent data = new Intent();
						// Counties are plain strings, so the name is read back from names, which
						// still holds the county list; e.g. A, B and C give "A B C".
						data.putExtra("result_data", province + " " + city + " " + names.get(position));
						setResult(121, data);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		showProvinces();
	}

	@Override
	public void onBackPressed() {
		if (city != null) {
			city = null;
			// cities still holds the chosen province's list, so it can be shown again without
			// reparsing.
			showCities();
		} else if (province != null) {
			province = null;
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}

	private void showProvinces() {
		txtDistrictTitle.setText("选择省份");
		show(provinces, "name");
	}

	private void showCities() {
		txtDistrictTitle.setText(province);
		show(cities, "name");
	}

	private void showCounties(JSONArray counties) {
		txtDistrictTitle.setText(province + " " + city);
		show(counties, null);
	}

	/** Lists the entries of array: the field key of each object, or each string when key is null. */
	private void show(JSONArray array, String key) {
		// names is the adapter's backing list, so clearing and refilling it and then notifying
		// redraws the view. A JSON error keeps the entries read before it.
		names.clear();
		try {
			for (int i = 0; i < array.length(); i++) {
				names.add(key == null ? array.getString(i) : array.getJSONObject(i).getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
}
