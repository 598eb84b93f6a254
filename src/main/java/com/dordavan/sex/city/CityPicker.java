/*
 * Horizontal row of three cascading spinners for province, city and district, all backed by one
 * JSONArray parsed from the city.json asset. The constructor fills each spinner from entry 0 of
 * the level above. onItemSelected then rebuilds the lower spinners whenever the province or the
 * city changes. Only the province and city spinners have listeners, and the getters return the
 * selected strings.
 */
package com.dordavan.sex.city;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dordavan.sex.R;
import com.dordavan.sex.utils.FileUtils;

/**
 * Province, city and district spinners. The data (assets/city.json: provinces with "name" and
 * "cities", cities with "name" and "districts") is read in the constructor, so the first entry of
 * each is selected right after inflation.
 */
public class CityPicker extends LinearLayout implements AdapterView.OnItemSelectedListener {

	private JSONArray provinces;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private Spinner districtSpinner;

	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		try {
			// The asset is read whole as UTF-8. A missing asset or malformed JSON throws
			// RuntimeException from the constructor, so inflating the layout fails.
			provinces = new JSONArray(readAsset(context, "city.json"));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		provinceSpinner = addSpinner(context, names(provinces));
		// The first lists need at least one province with one city in the file; otherwise
		// optJSONObject yields null and these calls throw.
		citySpinner = addSpinner(context, names(cities(0)));
		districtSpinner = addSpinner(context, districts(0, 0));
		provinceSpinner.setOnItemSelectedListener(this);
		citySpinner.setOnItemSelectedListener(this);
	}

	public String getProvince() {
		return (String) provinceSpinner.getSelectedItem();
	}

	public String getCity() {
		return (String) citySpinner.getSelectedItem();
	}

	public String getDistrict() {
		return (String) districtSpinner.getSelectedItem();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A new province resets the city to its first entry and the districts to that city's, e.g.
		// position 2 loads cities(2) and districts(2, 0).
		if (parent == provinceSpinner) {
			citySpinner.setAdapter(adapter(names(cities(position))));
			districtSpinner.setAdapter(adapter(districts(position, 0)));
		} else {
			// A city change keeps the province and rebuilds only the districts, from the selected
			// province position and the new city position.
			districtSpinner.setAdapter(adapter(districts(
					provinceSpinner.getSelectedItemPosition(), position)));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private Spinner addSpinner(Context context, List<String> items) {
		Spinner spinner = new Spinner(context);
		spinner.setAdapter(adapter(items));
		// Zero width with weight 1 gives the three spinners equal thirds of the row.
		addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return spinner;
	}

	private ArrayAdapter<String> adapter(List<String> items) {
		ArrayAdapter<String> a = new ArrayAdapter<String>(getContext(),
				R.layout.view_citypicker_item, items);
		// The closed view and the drop-down rows use the same item layout.
		a.setDropDownViewResource(R.layout.view_citypicker_item);
		return a;
	}

	private JSONArray cities(int province) {
		// Raw city objects of a province; names turns them into labels and districts reads into
		// them.
		return provinces.optJSONObject(province).optJSONArray("cities");
	}

	private List<String> districts(int province, int city) {
		// Districts are plain strings, while provinces and cities are objects with a "name".
		JSONArray arr = cities(province).optJSONObject(city).optJSONArray("districts");
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.optString(i));
		}
		return list;
	}

	private static List<String> names(JSONArray arr) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			// An entry with no name still takes a slot, so list positions match array indices,
			// which onItemSelected relies on.
			list.add(o.optString("name"));
		}
		return list;
	}

	private static String readAsset(Context context, String name) {
		// try-with-resources closes the asset stream. The bytes are gathered whole before
		// decoding, so multi-byte UTF-8 characters are never split.
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
