/*
 * Collects a new user's name, password and confirmation, checks them, and sends an add-user
 * request built as JSON on a background task. onCreate fills the group spinner from the
 * application's logged-in user: group "2" is offered only when that user's group is 1, while group
 * "3" is always offered. onClick checks the input and builds the payload, which includes an md5 of
 * the current user's own password as loginPass. AddTask then shows a reused progress dialog, calls
 * the DAO off the main thread and clears the fields on success.
 */
package com.dravitia.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IUserManagerDao;
import com.dravitia.dao.impl.UserManagerDaoImpl;
import com.dravitia.dialog.CustomerProgressDialog;
import com.dravitia.model.User;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserAddActivity extends FragmentActivity implements View.OnClickListener{

    private ImageView backView;

    private EditText nameEditView;
    private EditText pwdEditView;
    private EditText confirmPwdEditView;
    private Button saveBtn;

    private Spinner groupSpinner;

    /**
     * Created on the first save in AddTask.onPreExecute and reused for every later save in this
     * activity.
     */
    private CustomerProgressDialog cpd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.addAct(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_add);

        backView = (ImageView) findViewById(R.id.btn_back);
        groupSpinner = (Spinner)findViewById(R.id.spinner);
        nameEditView = (EditText)findViewById(R.id.name);
        pwdEditView = (EditText)findViewById(R.id.ip_edittext);
        confirmPwdEditView = (EditText)findViewById(R.id.id_edittext);
        saveBtn = (Button)findViewById(R.id.save_button);

        backView.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        DraviTiaApp draviTiaApp = (DraviTiaApp)getApplication();
        User user = draviTiaApp.getmUser();
        // Each map is one spinner row: "title" is shown through text1, and "group" is read back in
        // onClick. When the group-2 row is present it comes first, so the default selection
        // depends on the logged-in user's group.
        List<Map<String,String>> groupList = new ArrayList<Map<String, String>>();
        if(user != null && user.getGroup() == 1) {
            Map<String,String> map = new HashMap<String,String>();
            map.put("group", "2");
            map.put("title","管理员");
            groupList.add(map);
        }

        Map<String,String> map1 = new HashMap<String,String>();
        map1.put("group","3");
        map1.put("title","普通用户");
        groupList.add(map1);

        SimpleAdapter adapter = new SimpleAdapter(this,groupList,R.layout.spinner_textview,new String[]{"title"},new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_textview);
        groupSpinner.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {

        // All three fields are read before the switch, even when the back button was pressed.
        String name = nameEditView.getText().toString();
        String pwd = pwdEditView.getText().toString();
        String confirmPwd = confirmPwdEditView.getText().toString();

        switch (v.getId()) {
            case R.id.btn_back:
                finish();

                break;

            case R.id.save_button :

                // Checks run in order and only the first failure is reported. The passwords are
                // compared as raw strings, so "abc" and "abc " do not match.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplicationContext(), "请输入用户名称", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(getApplicationContext(), "请输入用户密码", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(confirmPwd)) {
                    Toast.makeText(getApplicationContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
                }else if(!(pwd.equals(confirmPwd))){
                    Toast.makeText(getApplicationContext(), "两次输入的密码不一致",Toast.LENGTH_SHORT).show();
                }else{
                    DraviTiaApp draviTiaApp = (DraviTiaApp)getApplication();
                    User user = draviTiaApp.getmUser();

                    // Without a logged-in user no request is sent, because loginPass is derived
                    // from that user's password.
                    if(user == null) {
                        Toast.makeText(getApplicationContext(), "添加失败",Toast.LENGTH_SHORT).show();
                    } else {

                       try {
                           JSONObject object = new JSONObject();
                           object.put("loginPass",StringUtil.md5(user.getPassword()));
                           // URLDecoder turns "a%20b" or "a+b" into "a b". A malformed % sequence
                           // throws and ends in the failure toast below.
                           object.put("user", URLDecoder.decode(name,"UTF-8"));
                           object.put("password",StringUtil.md5(confirmPwd));
                           // The selected item is one of the HashMaps from onCreate, and its
                           // "group" string is parsed into an int, so "3" becomes 3.
                           object.put("group",Integer.parseInt((String)((Map)groupSpinner.getSelectedItem()).get("group")));

                           new AddTask().execute(object);

                       }catch (Exception e ){

                           Toast.makeText(getApplicationContext(), "添加失败",Toast.LENGTH_SHORT).show();
                       }

                    }
                }

                break;
            default:
                break;
        }
    }

    class AddTask extends AsyncTask<JSONObject,Integer,Boolean> {
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cpd.dismiss();
            // On success all three fields are cleared so the next user starts empty. On failure
            // the input is kept for a retry.
            if(aBoolean) {
                Toast.makeText(getApplicationContext(), "添加成功",Toast.LENGTH_SHORT).show();
                nameEditView.setText("");
                pwdEditView.setText("");
                confirmPwdEditView.setText("");
            } else {
                Toast.makeText(getApplicationContext(), "添加失败",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            IUserManagerDao managerDao = new UserManagerDaoImpl();
            // Only the first parameter is used; onClick always passes exactly one object.
            return managerDao.addUser((DraviTiaApp)getApplication(),params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (cpd == null) {
                cpd = new CustomerProgressDialog(UserAddActivity.this,"保存中...");
            }
            cpd.show();
        }
    }
}
