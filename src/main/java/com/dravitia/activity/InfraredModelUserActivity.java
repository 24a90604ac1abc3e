/*
 * The list and the three pickers read one database through manager, opening it for each query and
 * closing it right after. Tapping add runs a chain of dialogs. The chosen category feeds the brand
 * query, and the chosen brand feeds the model query. The chosen model is then flagged with
 * updateIsUserModel, and the list is rebuilt.
 */
package com.dravitia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.model.InfraredBrand;
import com.dravitia.model.InfraredClassify;
import com.dravitia.model.InfraredModel;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.InfraredDeviceUtils;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of the app's own infrared remote "Q蝶" (id 1000003): the remote models the user has
 * added, from the models the app ships. Adding one picks a category, a brand, then a model.
 */
public class InfraredModelUserActivity extends Activity implements View.OnClickListener {

	private DataBaseManager manager;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infrared_model_user);
		// Loads the shipped infrared data before any query below reads it.
		DataUtils.initInfraredData(this);
		// Every openDatabase() below is paired with closeDatabase() once the rows are in memory.
		manager = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(this, Constants.DB_VERSION));
		listView = (ListView) findViewById(R.id.model_list);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
		showModels();
	}

	private void showModels() {
		List<String> rows = new ArrayList<String>();
		// Each row joins the category, brand and model names with single spaces.
		for (InfraredModel model : InfraredDeviceUtils.queryUserModels(manager.openDatabase())) {
			rows.add(model.getClassifyName() + " " + model.getBrandName() + " " + model.getModelName());
		}
		manager.closeDatabase();
		// A new adapter each time, so after an add the list shows the new model at once.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onClick(View v) {
		// Besides back, only add_btn is given this listener, so any other click starts the add
		// chain.
		if (v.getId() == R.id.btn_back) {
			finish();
			return;
		}
		// Kept final so the dialog's listener can take the chosen category from it by the same
		// index as the names.
		final List<InfraredClassify> classifys = InfraredDeviceUtils.queryClassify(manager.openDatabase(), -1, -1);
		manager.closeDatabase();
		List<String> names = new ArrayList<String>();
		for (InfraredClassify classify : classifys) {
			names.add(classify.getClassifyName());
		}
		choose("选择类型", names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index, and the names were built in list order, so it
				// picks the matching category.
				chooseBrand(classifys.get(which).getClassifyId());
			}
		});
	}

	private void chooseBrand(final int classifyId) {
		// Holds only the brands of the chosen category; the ids it yields feed chooseModel.
		final List<InfraredBrand> brands = InfraredDeviceUtils.queryBrands(manager.openDatabase(), classifyId);
		manager.closeDatabase();
		List<String> names = new ArrayList<String>();
		for (InfraredBrand brand : brands) {
			names.add(brand.getBrandName());
		}
		choose("选择品牌", names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chooseModel(classifyId, brands.get(which).getBrandId());
			}
		});
	}

	private void chooseModel(int classifyId, int brandId) {
		final List<InfraredModel> models = InfraredDeviceUtils.queryModels(manager.openDatabase(), classifyId, brandId);
		manager.closeDatabase();
		List<String> names = new ArrayList<String>();
		for (InfraredModel model : models) {
			names.add(model.getModelName());
		}
		choose("选择型号", names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 1 flags the model as added. Choosing a model that is already added writes the
				// same value again.
				InfraredDeviceUtils.updateIsUserModel(manager.openDatabase(), models.get(which).getModelId(), 1);
				manager.closeDatabase();
				Toast.makeText(InfraredModelUserActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				showModels();
			}
		});
	}

	private void choose(String title, List<String> names, DialogInterface.OnClickListener next) {
		// Tapping a row closes the dialog and calls next with that row's index.
		new AlertDialog.Builder(this).setTitle(title).setItems(names.toArray(new String[names.size()]), next).show();
	}
}
