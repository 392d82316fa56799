// Stand-in for the game engine's Activity: it hosts the plug-ins as the engine does, with a GL
// view whose renderer draws nothing, and forwards its life cycle and activity results.
package com.velverel.host;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity {
	public static final String[] LIFE_CYCLE_PLUGINS = { "com/velverel/plugin/PluginFacebook", "com/velverel/plugin/PluginGooglePlus",
			"com/velverel/plugin/PluginTapjoy", "com/velverel/plugin/PluginAppsflyer" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLSurfaceView glView = new GLSurfaceView(this);
		glView.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onDrawFrame(GL10 gl) {
			}
		});
		setContentView(glView);
		for (String plugin : LIFE_CYCLE_PLUGINS) {
			PluginUtils.getInstance().registerLifeCycle(plugin);
		}
		PluginUtils.getInstance().onCreate(this, glView, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}

	@Override
	protected void onPause() {
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Stop, null);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Save, outState);
	}

	@Override
	protected void onDestroy() {
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
