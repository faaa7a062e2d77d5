/*
 * Shows a grid of BLE lights and light groups, finds lights by scanning, saves their names and
 * group membership in the local database, and opens MenuActivity to control the chosen light or
 * group. onCreate checks for BLE, may ask the user to turn Bluetooth on, builds the grid, loads
 * saved groups and binds BluetoothLeService. The binding registers this activity's Messenger with
 * the service, so IncomingHandler can update connection states. Scan results come in through
 * mLeScanCallback and go either loose into the adapter or under their group entry. A long press
 * stores the pressed item in ldvLongClick and longClickLight, which the context menu code then
 * reads.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.Drasalix.LUX.data.AllLightsAdapter;
import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.data.DatabaseHelper.GroupData;
import com.Drasalix.LUX.data.DatabaseHelper.LightData;
import com.Drasalix.LUX.data.LightDevice;
import com.Drasalix.LUX.service.BluetoothLeService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LuxActivity extends Activity {

	/**
	 * ##### Variable Define #####
	 * */

	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Length of one scan in milliseconds (10 000 ms); scanLE's delayed task stops the scan after
	 * this time.
	 */
	private static final long SCAN_PERIOD = 10 * 1000; // Stops scanning after 10 seconds.
	private Handler mHandler;

	private BluetoothAdapter bluetoothAdapter = null;

	/*
	 * ##### GUI Variable Define #####
	 */
	private GridView homeGridView = null;
	private AllLightsAdapter adapter = null;
	private ImageButton homeBtnAddGroup = null;
	private ImageButton homeBtnAutoLink = null;

	private DatabaseHelper dbHelper;

	/**
	 * True while a scan is running. It stops onCreate and onActivityResult from starting a second
	 * scan, and it decides whether the auto-link button starts or stops a scan.
	 */
	private boolean isStartScan = false;
	/**
	 * Holds the result of bindService, so onDestroy unbinds only if the bind was accepted.
	 */
	private boolean isBound = false;
	private boolean isAllOn = true;
	/**
	 * The grid item pressed most recently. Every context menu action works on it, so the
	 * long-click listener must set it before the menu opens.
	 */
	private LightDevice ldvLongClick;
	/**
	 * Chooses the menu: true gives the single-light menu, false gives the group menu.
	 */
	private boolean longClickLight = true;

	/**
	 * Static, so it can be reached outside this instance. It is null until the service connects,
	 * and is cleared again on disconnect or destroy.
	 */
	public static Messenger mBluetoothLeService;
	/**
	 * Handed to the service as mHomeClient. Its handler is made while the activity is constructed,
	 * so incoming messages run on that thread's looper.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * ##### onCreate #####
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_lux);

		mHandler = new Handler();
		// Clears the shared levels and flags before the screen is set up; onResume clears these
		// and more fields each time the screen comes back.
		MySingleton.getInstance().setLightlv(0);
		MySingleton.getInstance().setCWlv(0);
		MySingleton.getInstance().setFirstRun(0);
        MySingleton.getInstance().setBTConnected(0);
		System.out.println("FirstRun " + MySingleton.getInstance().getFirstRun());

		/* 确保设备是支持BLE */
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Finishing and returning here skips everything below, bindService included. isBound
			// then stays false, so onDestroy does not unbind.
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		/* 确保Device支持蓝牙 */
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		/* 检查蓝牙有没有打开 */
		if (!bluetoothAdapter.isEnabled()) {
			// The enable request runs asynchronously; if Bluetooth was off, scanning starts from
			// onActivityResult, not from the check below.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		/* 初始化界面 */
		initView();

		/* 扫描检测设备 */
		if (bluetoothAdapter.isEnabled()) {
			if (!isStartScan) 
			{ 
				scanLE(true); 
			}
		}

		/* 打开本地数据库 */
		dbHelper = DatabaseHelper.getInstance(this);

		/* 把已经分组的LightDevice加入到Adapter显示列表中 */
		addLocalGroupsToAdapter();

		/* 注册长按事件 */
		registerForContextMenu(homeGridView);

		/* 绑定蓝牙服务 */
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; mServiceConnection fills
		// mBluetoothLeService later, when the connection is made.
		isBound = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause(){
		// Sets a fade animation for leaving this screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
	/**
	 * ##### onCreate End #####
	 */

	/**
	 * ##### onDestroy #####
	 * */
	@Override
	protected void onDestroy() {
		// The service is unbound whenever onCreate bound it; clearing mHomeClient stops it from
		// sending messages to this destroyed activity.
		if (isBound) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
			BluetoothLeService.mHomeClient = null;
		}
		super.onDestroy();
	}
	/**
	 * ##### onDestroy End #####
	 * */


	/**
	 * restore value 
	 */
	@Override
	protected void onResume(){
		// Runs every time the screen comes to the front, for example on return from MenuActivity,
		// so control values left from a light start again at zero.
		MySingleton.getInstance().setLightlv(0);
		MySingleton.getInstance().setCWlv(0);
		MySingleton.getInstance().setRGBlv(0);
		MySingleton.getInstance().setFirstRun(0);
		MySingleton.getInstance().setONHold(0);
		MySingleton.getInstance().setBTConnected(0);
		System.out.println("FirstRun " + MySingleton.getInstance().getFirstRun());
		System.out.println("++++++++++RESET++++++++++++");
		super.onResume();
	}

	/**
	 * ##### onCreate Function #####
	 *     - onCreateContextMenu
	 *     - 跳转到不同界面上下文菜单
	 * */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// Menu group 0 with IDs 201–202 is shown for a single light; group 1 with IDs 301–304 is
		// shown for a group. onContextItemSelected branches on these IDs.
		if(longClickLight)
		{
			menu.add(0, 201, 0, "Rename");
			menu.add(0, 202, 0, "Add to group");
		}
		else
		{
			menu.add(1, 301, 0, "Group Rename");
			menu.add(1, 302, 0, "Device List");
			menu.add(1, 303, 0, "Delete");
			menu.add(1, 304, 0, "Cancel");
		}
	}
	/**
	 * ##### onCreateContextMenu End #####
	 * */

	/**
	 * ##### onContextItemSelected #####
	 * */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// 201 renames the long-pressed light through a text dialog.
		if(item.getItemId() == 201)
		{
			// 修改灯泡名称

			final EditText lightName = new EditText(this);
			//过滤器，限制最多9个字符
			InputFilter[] FilterArray = new InputFilter[1];
			// LengthFilter(9) limits the typed name to at most 9 characters.
			FilterArray[0] = new InputFilter.LengthFilter(9);
			lightName.setFilters(FilterArray);
			lightName.setFocusable(true);

			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.update_light_name_title))
			.setView(lightName)
			.setNegativeButton(this.getString(R.string.add_group_cancel), null);

			builder.setPositiveButton(this.getString(R.string.add_group_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String strName = lightName.getText().toString();
					// The database row is updated first, then the in-memory name, and the grid is
					// redrawn so the change shows.
					dbHelper.updateLightName(ldvLongClick, strName);
					ldvLongClick.ld.name = strName;
					adapter.notifyDataSetChanged();
				}
			});
			builder.show();

			// Shows the soft keyboard for the text box 300 ms later, after the dialog has
			// appeared.
			Timer timer = new Timer();  
			timer.schedule(new TimerTask()   
			{         
				public void run()          
				{   
					InputMethodManager inputManager = (InputMethodManager) lightName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					inputManager.showSoftInput(lightName, 0);  
				}         
			}, 300); 
		}
		/**
		 * 把灯泡添加到某个组
		 * */
		else if(item.getItemId() == 202)
		{
			final List<GroupData> lgd = dbHelper.getAllGroupData();
			// With no saved groups there is nothing to choose, so the item is consumed and no
			// dialog is shown.
			if(lgd == null || lgd.size() <= 0)
			{
				return true;
			}
			String[] strNames = new String[lgd.size()];
			int i = 0;
			for(GroupData gd : lgd)
			{
				strNames[i] = gd.groupname;
				i++;
			}

			new AlertDialog.Builder(LuxActivity.this)
			.setTitle(R.string.select_group)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(strNames, 0, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// which indexes strNames, which was filled in the same order as lgd, so
					// lgd.get(which) is the chosen group. A tap applies at once; there is no
					// confirm button.
					int groupid = lgd.get(which).id;
					//从显示列表中移除该灯泡
					adapter.data.remove(ldvLongClick);
					for(LightDevice ldv: adapter.data)
					{
						if(ldv.isGroup && groupid == ldv.gd.id)
						{
							//更新灯泡所属组
							ldvLongClick.ld.groupid = groupid;
							//显示列表增加对应组下的灯泡
							ldv.ldList.add(ldvLongClick);	
							if (ldvLongClick.isConnect) {
								ldv.isConnect = true;
							}
						}
					}
					// Saves the light's groupid once the in-memory move is done.
					dbHelper.updateLightGroupId(ldvLongClick);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.add_group_cancel, null)
			.show();
		}
		else if(item.getItemId() == 301)
		{
			// 301 renames the group the same way 201 renames a light, with the same 9-character
			// limit.
			final EditText groupName = new EditText(this);
			//过滤器，限制最多9个字符
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(9);
			groupName.setFilters(FilterArray);
			groupName.setFocusable(true);

			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.update_group_name_title))
			.setView(groupName)
			.setNegativeButton(this.getString(R.string.add_group_cancel), null);

			builder.setPositiveButton(this.getString(R.string.add_group_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String strName = groupName.getText().toString();
					dbHelper.updateGroupName(ldvLongClick, strName);
					ldvLongClick.gd.groupname = strName;
					adapter.notifyDataSetChanged();
				}
			});
			builder.show();

			Timer timer = new Timer();  
			timer.schedule(new TimerTask()   
			{         
				public void run()          
				{   
					InputMethodManager inputManager = (InputMethodManager) groupName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					inputManager.showSoftInput(groupName, 0);  
				}         
			}, 300); 
		}
		else if(item.getItemId() == 302)
		{
			// 302 lists the group's lights with all boxes unchecked; select tracks each box as it
			// is toggled.
			final int count = ldvLongClick.ldList.size();
			String[] strNames = new String[count];
			final boolean[] select = new boolean[count];
			int i = 0;
			for(LightDevice ldv: ldvLongClick.ldList)
			{
				strNames[i] = ldv.ld.name;
				select[i] = false;
				i++;
			}
			new AlertDialog.Builder(LuxActivity.this)
			.setTitle(R.string.group_device_list)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMultiChoiceItems(strNames, select, new DialogInterface.OnMultiChoiceClickListener() {

				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					select[which] = isChecked;
				}
			})
			.setNegativeButton(R.string.add_group_cancel, null)
			.setPositiveButton(R.string.delete_from_group, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// m is the current index in ldList. Each removal shifts later lights left, so
					// m only moves past lights that are kept. Example: lights A, B, C with A and C
					// checked: i=0 removes A at index 0 (list is B, C), i=1 keeps B so m=1, and
					// i=2 removes C at index 1, leaving only B.
					int m = 0;
					for(int i = 0; i < select.length; i++)
					{
						if(select[i])
						{
							LightDevice ldv = ldvLongClick.ldList.get(m);
							ldvLongClick.ldList.remove(m);
							int id = ldv.ld.id;
							// groupid -1 marks the light as ungrouped; it goes back to the loose
							// grid and the change is saved.
							ldv.ld.groupid = -1;
							adapter.data.add(ldv);
							//灯泡组信息写入数据库
							dbHelper.updateLightGroupId(ldv);
						}
						else
						{
							m++;
						}
					}
					// Works out the group's connected flag again: true only if at least one
					// remaining light is connected.
					ldvLongClick.isConnect = false;
					for(LightDevice ld : ldvLongClick.ldList)
					{
						if(ld.isConnect)
						{
							ldvLongClick.isConnect = true;
						}
					}
					adapter.notifyDataSetChanged();
				}
			})
			.show();
		}
		else if(item.getItemId() == 303)
		{
			// 303 deletes the group. Its entry leaves the grid, each member gets groupid -1 and is
			// saved, members return as loose items, and the group row is deleted by name.
			adapter.data.remove(ldvLongClick);
			for(LightDevice ldv: ldvLongClick.ldList)
			{
				ldv.ld.groupid = -1;
				dbHelper.updateLightGroupId(ldv);
			}
			adapter.data.addAll(ldvLongClick.ldList);
			adapter.notifyDataSetChanged();
			dbHelper.deleteGroup(ldvLongClick.gd.groupname);
			Toast.makeText(this, R.string.delete_group, Toast.LENGTH_LONG).show();
		}
		else if(item.getItemId() == 304)
		{
			Toast.makeText(this, "Select Item 2", Toast.LENGTH_LONG).show();
		}
		// Every branch except 202's early return ends here with the superclass result.
		return super.onContextItemSelected(item);
	}
	/**
	 * ##### onContextItemSelected End #####
	 * */


	/**
	 * ##### onActivityResult #####
	 * 		   - 检查蓝牙是否打开
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Checks the adapter state directly, not requestCode or resultCode. If Bluetooth is still
		// off the activity finishes; otherwise a scan starts unless one is already running.
		if (!bluetoothAdapter.isEnabled()) 
		{
			Toast.makeText(this, R.string.error_bluetooth_not_open, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		else
		{
			if (!isStartScan) 
			{ 
				scanLE(true); 
			}
		}
	}
	/**
	 * ##### onActivityResult End #####
	 * */


	/**
	 * ##### initView #####
	 * */
	private void initView() {
		homeGridView = (GridView) findViewById(R.id.homeGridView);
		homeBtnAddGroup = (ImageButton) findViewById(R.id.homeBtnAddGroup);
		homeBtnAutoLink = (ImageButton) findViewById(R.id.homeBtnAutoLink);
		// The adapter is made here, and every grid, menu and scan path uses it.
		adapter = new AllLightsAdapter(this);
		homeGridView.setAdapter(adapter);
		
		/**
		 * ##### GridView - onItemClick #####
		 * 点击跳转到调节亮度
		 * */
		homeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LuxActivity.this, MenuActivity.class);

				MySingleton.getInstance().setFirstRun(0);

				LightDevice ldvClick = adapter.getLightDevice(position);
				String[] addressList;
				// Opening a group needs at least one member; an empty group shows a toast and
				// stays on this screen.
				if (ldvClick.isGroup)
				{
					int count = ldvClick.ldList.size();
					if(count <= 0)
					{
						Toast.makeText(LuxActivity.this, R.string.group_has_np_device, Toast.LENGTH_LONG).show();
						return;
					}
					MySingleton.getInstance().setDeviceName(ldvClick.gd.groupname);
					int i = 0;
					addressList = new String[count];
					for (i = 0; i < count; i++)
					{
						LightDevice ldv = ldvClick.ldList.get(i);
						// Collects each member's Bluetooth address. The list goes to MenuActivity
						// as the "address" extra and is also stored in MySingleton.
						addressList[i] = ldv.btDevice.getAddress();
					}
				}
				else
				{
					addressList = new String[1];
					addressList[0] = ldvClick.btDevice.getAddress();
					// A single light sends a one-element address list, and its stored name is used
					// as the device name.
					MySingleton.getInstance().setDeviceName(ldvClick.ld.name);
				}
				intent.putExtra("address", addressList);

				MySingleton.getInstance().setBTaddress(addressList);
				
				intent.putExtra("light", true);
				intent.putExtra("from", 1);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		/**
		 * ##### GridView - onItemLongClick #####
		 * 长按出现编辑界面
		 * */
		homeGridView.setOnItemLongClickListener(new OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Records the item for the context menu. A null item leaves longClickLight as it
				// was. Returning false lets the long press go on to open the context menu
				// registered in onCreate.
				ldvLongClick = adapter.getLightDevice(position);
				if(ldvLongClick != null)
				{
					if(ldvLongClick.isGroup)
					{
						longClickLight = false;
					}
					else
					{
						longClickLight = true;
					}
				}
				return false;
			}

		});

		/**
		 * ##### ImageButton - homeBtnAutoLink - onClick #####
		 * 自动连接按钮，开始Scan和取消
		 * */
		homeBtnAutoLink.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!isStartScan) {
					// Before a new scan, entries for unconnected devices are cleared so the scan
					// results can rebuild them; a tap during a scan stops it instead.
					adapter.clearAllNoConnectDevice();
					adapter.notifyDataSetChanged();
					scanLE(true);
				}else {
					scanLE(false);
				}
			}
		});

		/**
		 * ##### ImageButton - homeBtnAddGroup - onClick #####
		 * 添加分组按钮
		 * */
		homeBtnAddGroup.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Unlike the rename dialogs, this text box has no length filter.
				final EditText groupName = new EditText(LuxActivity.this);
				groupName.setFocusable(true);

				Builder builder = new AlertDialog.Builder(LuxActivity.this);
				builder.setTitle(LuxActivity.this.getString(R.string.add_group_title))
				.setView(groupName)
				.setNegativeButton(LuxActivity.this.getString(R.string.add_group_cancel), null);

				builder.setPositiveButton(LuxActivity.this.getString(R.string.add_group_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strGroupName = groupName.getText().toString();
						// A null GroupData means the insert failed. Otherwise a new group entry
						// with an empty light list is added to the grid.
						GroupData gd = dbHelper.addGroup(strGroupName);
						if(gd == null)
						{
							Toast.makeText(getApplicationContext(), R.string.add_group_error, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), R.string.add_group_ok, Toast.LENGTH_SHORT).show();
							LightDevice ldv = new LightDevice();
							ldv.isGroup = true;
							ldv.gd = gd;
							adapter.addDevice(ldv);
							adapter.notifyDataSetChanged();
						}
					}
				});
				builder.show();

				Timer timer = new Timer();  
				timer.schedule(new TimerTask()   
				{         
					public void run()          
					{   
						InputMethodManager inputManager = (InputMethodManager) groupName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
						inputManager.showSoftInput(groupName, 0);  
					}         
				}, 300); 
			}
		});
	}
	/**
	 * ##### initView End #####
	 * */

	/**
	 * ##### scanLE #####
	 * 扫描和关闭扫描设备
	 * 关闭也可以由人手动关闭
	 * */

	private void scanLE(final boolean enable) 
	{
		// The flag is set before scanning starts, and the delayed task clears it and stops the
		// scan after SCAN_PERIOD. An earlier scan's delayed stop is removed first.
		mHandler.removeCallbacksAndMessages(null);
		isStartScan = enable;
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					isStartScan = false;
					bluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);
			bluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			bluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	/**
	 * ##### scanLE End #####
	 * */


	/**
	 * ##### onKeyDown - 点击Back键返回 #####
	 * 
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}
	/**
	 * ##### onKeyDown End #####
	 * 
	 * */


	/**
	 * ##### addLocalGroupsToAdapter #####
	 * 本地数据库建立分组后显示到Adapter上
	 * */
	public void addLocalGroupsToAdapter()
	{
		List<GroupData> lgd = dbHelper.getAllGroupData();
		// Each saved group becomes a grid entry; its lights are attached later, when the scan
		// callback finds them and hasGroup matches their groupid.
		for(GroupData gd: lgd)
		{
			LightDevice ldv = new LightDevice();
			ldv.isGroup = true;
			ldv.gd = gd;
			adapter.addDevice(ldv);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * ##### addLocalGroupsToAdapter End #####
	 * */


	/**
	 * ----------------- Bluetooth Communication Function ---------------------
	 * */


	/**
	 * ##### mServiceConnection #####
	 * 绑定到蓝牙4.0服务上
	 * 服务通过Messenger通知本界面更新连接状态
	 * */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			// Wraps the service binder so this side can send to the service. It then registers
			// mMessenger so the service can reply, and applies connection states from the
			// service's current address list.
			mBluetoothLeService = new Messenger(service);
			BluetoothLeService.mHomeClient = mMessenger;
			adapter.deviceAllConnectStateChange(BluetoothLeService.addressList);
			adapter.notifyDataSetChanged();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the outgoing messenger is cleared; mHomeClient is cleared only in onDestroy.
			mBluetoothLeService = null;
		}
	};
	/**
	 * ##### mServiceConnection End #####
	 * */	



	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each connect or disconnect message carries the device address under the "address"
			// key, and the adapter uses it to find the entry to update.
			switch (msg.what) {
			case BluetoothLeService.MSG_DEVICE_CONNECT:
				adapter.deviceConnectStateChange(true, msg.getData().getString("address"));
				adapter.notifyDataSetChanged();
				break;

			case BluetoothLeService.MSG_DEVICE_DISCONNECT:
				adapter.deviceConnectStateChange(false, msg.getData().getString("address"));
				adapter.notifyDataSetChanged();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}


	/**
	 * ##### mLeScanCallback #####
	 * 扫描设置的回调函数
	 * 扫描到设备后解析广播数据放在蓝牙设备列表
	 * 需要检查是否已在数据库中并动态更新本界面中的列表
	 * */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// The work is posted to the UI thread because it changes the adapter and its list.
			runOnUiThread(new Runnable() {
				public void run() {

					String str = device.getName();

					// Only devices whose advertised name exactly matches this string are handled;
					// devices with any other name, or no name, are ignored.
					if (str != null && str.equals("1024-ATOM-NIAL")) {

						LightDevice ldv = new LightDevice();
						ldv.btDevice = device;

						// Looks up the light by address. An unknown light is first written to the
						// database through addLight, then added to the grid unless a loose entry
						// with the same address is already there.
						LightData ld = dbHelper.searchLight(device.getAddress());
						if(ld == null)
						{
							ldv.ld = dbHelper.addLight(ldv);
							for(LightDevice ldv2: adapter.data)
							{
								if(!ldv2.isGroup && ldv2.btDevice.getAddress().equals(ldv.btDevice.getAddress()))
								{
									// Returning skips notifyDataSetChanged, since the grid has not
									// changed.
									return ;
								}
							}
							adapter.addDevice(ldv);
						}
						else
						{
							ldv.ld = ld;
							// For a known light, if the grid has an entry for its stored groupid,
							// the light goes under that group; otherwise it is treated as a loose
							// light and checked for duplicates by address.
							LightDevice currentLdv = adapter.hasGroup(ld.groupid);
							if(currentLdv == null)
							{
								for(LightDevice ldv2: adapter.data)
								{
									if(!ldv2.isGroup && ldv2.btDevice.getAddress().equals(ldv.btDevice.getAddress()))
									{
										return ;
									}
								}
								adapter.addDevice(ldv);
							}
							else
							{
								currentLdv.addLightDevice(ldv);
							}
						}
						adapter.notifyDataSetChanged();
					}

				}
			});

		}
	};
	/**
	 * ##### mLeScanCallback End #####
	 * */
}
