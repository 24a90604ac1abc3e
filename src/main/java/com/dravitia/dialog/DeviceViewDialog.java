/*
 * Shows one device's loads in a dialog as a two-column grid of cells and lets the user send
 * commands for them. createView fills the TableLayout from device and the status array: highlight
 * cells or brightness bars for most types, icon cells for mapped type 2, a single arm toggle for
 * mapped types 3 and 4 without load names, or a notice otherwise. Taps start background tasks that
 * send a key press, a brightness level or an arm/disarm request through the device DAO. A local
 * broadcast receiver, registered in onCreate and unregistered on cancel or dismiss, swaps in an
 * updated device with the same id and rebuilds the grid. The cancel button hands the device back
 * to the listener only after a tap set isChange.
 */
package com.dravitia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.Pixels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own cancel and dismiss listeners so the status receiver can be unregistered on
 * either close path.
 */
public class DeviceViewDialog extends Dialog implements android.content.DialogInterface.OnCancelListener,
  android.content.DialogInterface.OnDismissListener {

  /**
   * Every background task below reaches the device backend through this DAO.
   */
  private IDevicesDao devicesDao = new DeviceDaoImpl();

  String tipTitle = "请选择要添加的快捷类型！";

  /**
   * Host activity; used as the Context for each created view, for the broadcast manager and,
   * through getApplication, for the DAO calls.
   */
  Activity context = null;
  /**
   * Assigned in onCreate, so createView and the receiver must not run before that.
   */
  private TableLayout layout = null;
  private Button cancel = null;
  private Button ok = null;
  private Device device = null;
  ArrayList<HashMap<String, Object>> list;
  /**
   * These stay empty until the constructor copies the device's load status and status names. The
   * cancel button writes them back into device.
   */
  private int[] status = new int[0];
  private String[] updatestatusName = new String[0];
  /**
   * Set by every cell or arm tap that sends a command; only when true does the cancel button pass
   * the device to the listener. Brightness bar drags do not set it.
   */
  boolean isChange = false;

  /**
   * The updated Device arrives as a Serializable extra under change_device; intents without extras
   * or without that key are ignored.
   */
  BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if (intent.getExtras() != null) {
          Bundle bundle = intent.getExtras();
          if (bundle.getSerializable("change_device") != null) {
            Device changed = (Device) bundle.getSerializable("change_device");
            // Only broadcasts for this dialog's device are applied. device, status and names are
            // replaced, and the table is rebuilt from scratch, so removeAllViews must come first
            // or the rows would be added twice.
            if (changed.getId() == device.getId()) {
              device = changed;
              status = device.getLoadStatus();
              updatestatusName = device.getStatusName();

              Log.d("DeviceViewDialog", "收到状态变化广播");
              layout.removeAllViews();
              createView();
            }
          }
        }
      }
    }
  };


  /**
   * May be null; it is checked before updateDevice, and is also handed to the operate dialog
   * opened by a long press.
   */
  private CallSceneDialogListener listener;

  /**
   * status and status names are read from device here, so device must not be null and createView
   * can rely on both arrays.
   */
  public DeviceViewDialog(Activity context, Device device, CallSceneDialogListener listener) {
    super(context, R.style.tipdialog);
    this.context = context;
    this.device = device;
    this.listener = listener;
    status = device.getLoadStatus();
    updatestatusName = device.getStatusName();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device_view2);

    device.getName();

    // The table must be looked up before createView, which adds its rows to it.
    layout = (TableLayout) findViewById(R.id.table1);

    createView();

    cancel = (Button) findViewById(R.id.cancelbut);
    // Dismisses first, which also unregisters the receiver through onDismiss, then reports the
    // device only if a tap set isChange. The arrays written back are whatever status and
    // updatestatusName hold at that moment, possibly replaced by a broadcast.
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        if (listener != null && isChange) {
          device.setLoadStatus(status);
          device.setStatusName(updatestatusName);
          listener.updateDevice(device);
        }
      }
    });
    //注册广播
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.smartphone.device.STATUS_CHANGE");
    // Registered after the grid is built; onReceive rebuilds layout, which is only set above.
    broadcastManager.registerReceiver(mDeviceStatusReceiver, intentFilter);
    // Both point here so the receiver is unregistered however the dialog closes.
    setOnCancelListener(this);
    setOnDismissListener(this);

  }

  /**
   * Adds rows to layout without clearing it, so a rebuild needs removeAllViews first, as the
   * receiver does. Which grid is built depends on whether the device has load names and on its
   * mapped type.
   */
  public void createView() {
    // type is the category DataUtils maps the raw type to; later checks mix it with the raw
    // device.getType().
    int type = DataUtils.deviceType(device.getType());

    if (device.getLoadName() != null && device.getLoadName().length > 0) {

      // The lists start with one entry per status value; the loop reads loadName[i] for each
      // status index, so load names must be at least as long as status. Missing status names
      // become empty strings.
      List<Integer> newstatus = new ArrayList<Integer>();
      List<String> newLoadName = new ArrayList<String>();
      List<String> newStatusName = new ArrayList<String>();

      for (int i = 0; i < status.length; i++) {
        newstatus.add(status[i]);
        newLoadName.add(device.getLoadName()[i]);
        newStatusName.add(i >= device.getStatusName().length ? "" : device.getStatusName()[i]);
      }

      //region type!=2
      if (2 != type) {
        // isAllClose is true when no load has status 1, including when status is empty.
        boolean isAllClose = true;
        for (int i = 0; i < status.length; i++) {
          if (status[i] == 1) {
            isAllClose = false;
            break;
          }
        }

        // Dimmable types and single-load devices get no extra cell. Otherwise one cell is appended
        // that switches everything: all on with status 0 when every load is off, else all off with
        // status 1. Example: statuses [0,1,0] add an all-off cell with status 1, giving four
        // cells.
        if (DataUtils.changeLightMap.containsKey(device.getType()) || device.getLoadName().length <= 1) {

        } else {
          if (isAllClose) {
            newstatus.add(0);
            newLoadName.add("全开");
            newStatusName.add("");
          } else {
            newstatus.add(1);
            newLoadName.add("全关");
            newStatusName.add("");
          }
        }

        // Pads to an even count with a -1 status and blank name so every TableRow gets two cells.
        // Example: two off loads plus the all-on cell make three, so a fourth blank cell is added.
        // statusName is not padded and this branch does not read it.
        if (newstatus.size() % 2 == 1) {
          newstatus.add(-1);
          newLoadName.add("");
        }

        int[] loadStatus = new int[newstatus.size()];
        String[] loadName = new String[newLoadName.size()];
        String[] statusName = new String[newStatusName.size()];

        for (int i = 0; i < newstatus.size(); i++) {
          loadStatus[i] = newstatus.get(i);
        }
        for (int i = 0; i < newLoadName.size(); i++) {
          loadName[i] = newLoadName.get(i);
        }
        for (int i = 0; i < newStatusName.size(); i++) {
          statusName[i] = newStatusName.get(i);
        }

        TableRow row = null;

        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);

        // At each even index the previous row, if any, is added and a new one started; the last
        // row is added after the loop.
        for (int i = 0; i < loadName.length; i++) {

          //定义常量 供内部类引用
          final int loadPosition = i;
          final int cellStatus = loadStatus[i];
          final String name = loadName[i];

          if (i % 2 == 0) {
            if (row != null) {
              layout.addView(row, lp);
            }
            row = new TableRow(context);
          }

          LinearLayout line = new LinearLayout(context);
          line.setGravity(Gravity.CENTER);
          line.setOrientation(LinearLayout.VERTICAL);

          final TextView text = new TextView(context);
          text.setPadding(15, 20, 15, 15);
          text.setTextColor(context.getResources().getColor(R.color.black));
          text.setSingleLine(false);
          text.setGravity(Gravity.CENTER_HORIZONTAL);

          // A -1 cell is an invisible placeholder with no listeners, tag or text.
          if (cellStatus == -1) {
            line.setBackgroundResource(R.drawable.transparent);
          } else {
            // Dimmable types get no tap toggle; their cell is driven by the brightness bar below.
            if (DataUtils.changeLightMap.containsKey(device.getType())) {
              line.setBackgroundResource(R.drawable.transparent);
            } else {
              line.setBackgroundResource(cellStatus == 0 ? R.drawable.device_hl_unsel : R.drawable.device_hl_sel);
              // The view's tag holds "<drawable id>-<cell index>"; a tap flips the drawable part
              // between the unselected and selected ids and keeps the index. Both directions send
              // the same payload, id plus key = index + 1, so the key is 1-based and carries no
              // on/off state; the switch-all cell sends the key one past the last load, e.g. 4
              // with three loads.
              line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                  if (view.getTag().toString().split("-")[0].equals(String.valueOf(R.drawable.device_hl_unsel))) {
                    view.setTag(R.drawable.device_hl_sel + "-" + view.getTag().toString().split("-")[1]);

                    int index = Integer.parseInt(view.getTag().toString().split("-")[1]);

                    if (DataUtils.changeLightMap.containsKey(device.getType())) {
                    }
                    JSONObject jo = new JSONObject();
                    try {
                      if ("全开".equals(loadName[index])) {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      } else if ("全关".equals(loadName[index])) {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      } else {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      }

                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    isChange = true;
                  } else {
                    view.setTag(R.drawable.device_hl_unsel + "-" + view.getTag().toString().split("-")[1]);

                    int index = Integer.parseInt(view.getTag().toString().split("-")[1]);

                    if (DataUtils.changeLightMap.containsKey(device.getType())) {
                    }
                    JSONObject jo = new JSONObject();
                    try {
                      if ("全开".equals(loadName[index])) {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      } else if ("全关".equals(loadName[index])) {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      } else {
                        jo.put("id", device.getId());
                        jo.put("key", index + 1);
                        new keyPressTask().execute(jo);
                      }

                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    isChange = true;

                  }
                }
              });
            }

            // Set on every non-placeholder cell, dimmable ones included; the tap handler reads
            // this value back to decide the direction.
            line.setTag(String.valueOf(cellStatus == 0 ? R.drawable.device_hl_unsel : R.drawable.device_hl_sel) + "-" + i);
            // Opens the operate dialog for this cell's position and name, then closes this one;
            // returns false, so the long press is not reported as consumed.
            line.setOnLongClickListener(new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(View view) {

                new DeviceViewOperateDialog(context, loadPosition, name, device, listener).show();
                dismiss();
                return false;
              }
            });

            // Dimmable types get a 0 to 100 bar whose width splits 260 dp across the loads, e.g.
            // 130 dp each for two loads; it starts at 5 until a drag resets it to the stored
            // level.
            if (DataUtils.changeLightMap.containsKey(device.getType())) {
              SeekBar ms = new SeekBar(context, null);
              ms.setMax(100);
              ms.setThumb(context.getResources().getDrawable(R.drawable.thumb_selector));
              ms.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_style_1));
              ms.setProgress(5);
              int dp = 260 / device.getLoadName().length;
              line.addView(ms, new LinearLayout.LayoutParams((int) Pixels.dipToPixels(context, dp), LayoutParams.WRAP_CONTENT));


              ms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                  // Updates the label live while dragging; nothing is sent until the drag stops.
                  text.setText(name + " " + seekBar.getProgress() + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                  // Every drag starts from the level stored for the bar's own load.
                  seekBar.setProgress(device.getLoadStatus()[loadPosition]);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                  text.setText(name + " " + seekBar.getProgress() + "%");
                  // Sends the bar's level, 0 to 100, as "status" for its load, counted from 1.
                  JSONObject jo = new JSONObject();
                  try {
                    jo.put("id", device.getId());
                    jo.put("type", device.getType());
                    jo.put("load", loadPosition + 1);
                    jo.put("status", seekBar.getProgress());

                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  new UpdateDeviceStatusTask().execute(jo);
                }
              });

            }


            // Shows the stored level as a percentage; i matches the load index because these types
            // never get the switch-all cell.
            if (DataUtils.changeLightMap.containsKey(device.getType())) {
              text.setText(name + "  " + device.getLoadStatus()[i] + "%");
            } else {
              text.setText(name);
            }
          }
          line.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

          TableRow.LayoutParams lp2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
          // With more than two cells, so more than one row, each cell gets 20 dp margins; a single
          // row sits flush.
          if (loadName.length > 2) {
            int padding = (int) Pixels.dipToPixels(context, 20);
            lp2.setMargins(padding, padding, padding, padding);
          } else {
            lp2.setMargins(0, 0, 0, 0);
          }
          row.addView(line, lp2);
        }

        if (row != null) {
          layout.addView(row, lp);
        }
        return;
      }
      //endregion type !=2

      if (newstatus.size() % 2 == 1) {
        newstatus.add(-1);
        newLoadName.add("");
      }

      int[] loadStatus = new int[newstatus.size()];
      String[] loadName = new String[newLoadName.size()];
      String[] statusName = new String[newStatusName.size()];

      for (int i = 0; i < newstatus.size(); i++) {
        loadStatus[i] = newstatus.get(i);
      }
      for (int i = 0; i < newLoadName.size(); i++) {
        loadName[i] = newLoadName.get(i);
      }
      for (int i = 0; i < newStatusName.size(); i++) {
        statusName[i] = newStatusName.get(i);
      }

      // The device's own open and close icons take the place of the selected and unselected
      // drawables, both as image background and in the tag.
      final int openImg = device.getOpenIcon();
      final int closeImg = device.getCloseIcon();

      TableRow row = null;

      TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      lp.setMargins(0, 0, 0, 0);

      for (int i = 0; i < loadName.length; i++) {

        //定义常量 供内部类引用
        final int loadPosition = i;
        final int cellStatus = loadStatus[i];
        final String name = loadName[i];

        if (i % 2 == 0) {
          if (row != null) {
            layout.addView(row, lp);
          }
          row = new TableRow(context);
        }

        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER);
        line.setOrientation(LinearLayout.VERTICAL);

        final TextView text = new TextView(context);
        text.setPadding(15, 20, 15, 15);
        text.setTextColor(context.getResources().getColor(R.color.black));
        text.setSingleLine(false);
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        final ImageView image = new ImageView(context);
        if (cellStatus == -1) {
          image.setBackgroundResource(R.drawable.transparent);
        } else {
          image.setBackgroundResource(cellStatus == 0 ? closeImg : openImg);
          // Same tag toggle as the highlight cells, but compared against closeImg; either
          // direction sends key = index + 1 and sets isChange.
          image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              if (view.getTag().toString().split("-")[0].equals(String.valueOf(closeImg))) {
                view.setTag(openImg + "-" + view.getTag().toString().split("-")[1]);

                int index = Integer.parseInt(view.getTag().toString().split("-")[1]);

                JSONObject jo = new JSONObject();
                try {
                  jo.put("id", device.getId());
                  jo.put("key", index + 1);
                  new keyPressTask().execute(jo);

                } catch (JSONException e) {
                  e.printStackTrace();
                }

                isChange = true;

              } else {
                view.setTag(closeImg + "-" + view.getTag().toString().split("-")[1]);

                int index = Integer.parseInt(view.getTag().toString().split("-")[1]);

                JSONObject jo = new JSONObject();
                try {
                  jo.put("id", device.getId());
                  jo.put("key", index + 1);
                  new keyPressTask().execute(jo);

                } catch (JSONException e) {
                  e.printStackTrace();
                }

                isChange = true;
              }

            }
          });

          image.setTag(String.valueOf(cellStatus == 0 ? closeImg : openImg) + "-" + i);
          image.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

              new DeviceViewOperateDialog(context, loadPosition, name, device, listener).show();
              dismiss();
              return false;
            }
          });

          // Raw types up to 6 show only the name; higher ones append the status name, which is
          // empty when the device has fewer status names than loads.
          if (6 >= device.getType()) {
            text.setText(name);
          } else {
            text.setText(name + "  " + statusName[i]);
          }

        }


        line.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        line.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (loadName.length > 2) {
          int padding = (int) Pixels.dipToPixels(context, 20);
          lp2.setMargins(padding, padding, padding, padding);
        } else {
          lp2.setMargins(0, 0, 0, 0);
        }
        row.addView(line, lp2);
      }

      if (row != null) {
        layout.addView(row, lp);
      }
    } else {
      // Without load names, mapped types 3 and 4 get a single arm toggle; anything else gets a
      // notice that the device has no loop information.
      if (3 == type || 4 == type) {
        // 处理布防设施
        final int openImg = device.getOpenIcon();
        final int closeImg = device.getCloseIcon();
        final int armd = device.getArmed();
        int status = device.getStatus();


        LinearLayout ll = new LinearLayout(context);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(15, 15, 15, 15);
        ImageView iv = new ImageView(context);

        // The tag follows only the armed flag, while the image is the closed icon when disarmed
        // and otherwise follows status. Example: armed with status 0 shows closeImg but tags
        // openImg, so the first tap sends disarm.
        iv.setTag(String.valueOf(armd == 0 ? closeImg : openImg) + "-0");

        iv.setImageResource(armd == 0 ? closeImg : status == 0 ? closeImg : openImg);
        final TextView tv = new TextView(context);
        tv.setTextColor(context.getResources().getColor(R.color.black));


        iv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            // Raw type 12 is refused with a toast; nothing is sent and isChange stays as it was.
            if (device.getType() == 12) {
              Toast.makeText(context, "此设备不能调节", Toast.LENGTH_SHORT).show();
            } else {
              // The request carries the device id inside an ids array; the tag's index part is
              // always 0 here.
              if (view.getTag().toString().split("-")[0].equals(String.valueOf(closeImg))) {
                view.setTag(openImg + "-" + view.getTag().toString().split("-")[1]);

                JSONObject jo = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                  array.put(device.getId());
                  jo.put("ids", array);
                  new DeviceArmTask(true).execute(jo);

                } catch (JSONException e) {
                  e.printStackTrace();
                }

                isChange = true;
              } else {
                view.setTag(closeImg + "-" + view.getTag().toString().split("-")[1]);

                JSONObject jo = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                  array.put(device.getId());
                  jo.put("ids", array);
                  new DeviceArmTask(false).execute(jo);

                } catch (JSONException e) {
                  e.printStackTrace();
                }

                isChange = true;

              }
            }

          }
        });

        // Reads armed or disarmed from the flag at build time; taps do not change this label.
        tv.setText(device.getName() + "  " + (armd == 0 ? "撤防" : "布防"));
        ll.addView(iv);
        ll.addView(tv);


        TableRow row = new TableRow(context);
        row.addView(ll);
        layout.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      } else {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(context.getResources().getColor(R.color.black));
        tv.setText("设备没有回路信息");


        LinearLayout ll = new LinearLayout(context);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(tv);


        TableRow row = new TableRow(context);
        row.addView(ll);
        layout.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
    }

  }

  /**
   * onDismiss does the same, so the receiver stops rebuilding this dialog once it is closed either
   * way.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    //注销广播
    if (mDeviceStatusReceiver != null) {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
      broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
    }

  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (mDeviceStatusReceiver != null) {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
      broadcastManager.unregisterReceiver(mDeviceStatusReceiver);
    }
  }

  /**
   * Sends the key-press payload through the DAO off the main thread, passing the application cast
   * to DraviTiaApp; the result is not used.
   */
  class keyPressTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object... params) {


      return devicesDao.keyPress((DraviTiaApp) context.getApplication(), (JSONObject) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
      super.onPostExecute(o);
    }
  }

  /**
   * Sends the brightness payload built when a bar drag stops; the result is not used.
   */
  class UpdateDeviceStatusTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object... params) {


      return devicesDao.UpdateDeviceStatus((DraviTiaApp) context.getApplication(), (JSONObject) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
      super.onPostExecute(o);
    }
  }

  /**
   * Makes the same DAO call as UpdateDeviceStatusTask.
   */
  class UpdateDeviceALLStatusTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object... params) {


      return devicesDao.UpdateDeviceStatus((DraviTiaApp) context.getApplication(), (JSONObject) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
      super.onPostExecute(o);
    }
  }

  /**
   * The flag fixed at construction picks arm or disArm for the ids payload; the Boolean result is
   * not acted on.
   */
  class DeviceArmTask extends AsyncTask<Object, Integer, Boolean> {

    private boolean arm;

    public DeviceArmTask(boolean arm) {
      this.arm = arm;
    }


    /**
     * Keeps the payload passed to execute, set in doInBackground.
     */
    private JSONObject jsonObject;

    @Override
    protected Boolean doInBackground(Object... params) {
      jsonObject = (JSONObject) params[0];
      return arm ? devicesDao.arm((DraviTiaApp) context.getApplication(), jsonObject) :
        devicesDao.disArm((DraviTiaApp) context.getApplication(), jsonObject);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
      super.onPostExecute(aBoolean);
    }
  }

}
