/*
 * Vivo channel application hooks. At base-context attach it reads the context's mBasePackageName
 * field by reflection into the static VEPackageName, and onCreate only logs.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.base.SdkApplication;
import com.vivo.unionsdk.open.VivoConfigInfo;

import java.lang.reflect.Field;

public class ApplicationVivo extends SdkApplication {
	private final VivoConfigInfo sdkConfig = new VivoConfigInfo();
	private static final String CHANNEL = "nearme_vivo";

	public ApplicationVivo(Context mContext) {
		super(mContext);
	}
	
	public String getChannel() {
		return CHANNEL;
	}


	@Override
	public void handleOnApplicationAttachBaseContext(Context mContext){
		Log.d(CHANNEL, "handleOnApplicationAttachBaseContext... ");

		try{
			Class<?> c=mContext.getClass();

			// getDeclaredField searches only the runtime class itself, not its superclasses. If
			// the field is absent or cannot be read, the exception is logged and VEPackageName
			// keeps its previous value, which is null if it was never set.
			Field f=c.getDeclaredField("mBasePackageName");

			f.setAccessible(true);

			VEPackageName = (String) f.get(mContext);

			Log.d(CHANNEL, "VEPackageName: " + VEPackageName);

		}catch (Exception e){
			Log.d(CHANNEL, "get mBasePackageName failed... ");
			e.printStackTrace();
		}
	}

	private Boolean isAgree = false;
	private Boolean isHasAgree = isAgree;
    public static String VEPackageName;
	
	public void handleOnApplicationOnCreate(Context mContext, Application mCurrentApp) {
		Log.d(CHANNEL, "handleOnApplicationOnCreate");

	}
	
	private static void noUsed() {
		Log.d(CHANNEL, "this method MUST exist!!!!");
	}
}
