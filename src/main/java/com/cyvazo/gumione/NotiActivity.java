package com.cyvazo.gumione;

import android.os.Bundle;

// 7777 메시지를 전달한 뒤 바로 종료하는 화면
public class NotiActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only forwards 7777 to the main tab, then closes without showing anything.
		MainTabSingleton.getInstance().sendEmpty(7777);
		finish();
	}

}
