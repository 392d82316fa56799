/*
 * Process-wide singleton that loads plugins by class name through reflection, caches them, routes
 * activity results and lifecycle events to them, and passes plugin results to native code on the
 * GL thread. onCreate sets the activity and GL view, so getMainActivity, runOnGLThread and
 * notifyDownStack depend on it having run. Plugins are keyed by the name as passed in; slashes
 * become dots only for the class lookup.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PluginUtils
{
	private static final String TAG = "PluginUtils";
	private static PluginUtils sInstance = new PluginUtils();
	/**
	 * Maps a request code to the plugin awaiting its activity result.
	 */
	private Hashtable<Integer, InterfacePlugin> resultTable = new Hashtable<Integer, InterfacePlugin>();
	private Hashtable<String, InterfacePlugin> loadedPlugins = new Hashtable<String, InterfacePlugin>();
	/**
	 * Plugins named here get Create in onCreate and unmatched activity results, and
	 * removePluginByName does not unload them.
	 */
	private List<String> lifeCyclePlugins = new ArrayList<String>();
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;	
	
	private PluginUtils()
	{
	}

	public static PluginUtils getInstance()
	{
		return sInstance;
	}
		
	/**
	 * Probes upward from requestCode to the first free slot; with 100 and 101 taken, a request for
	 * 100 returns 102. Callers must use the returned code, and the entry is removed once
	 * onActivityResult delivers it.
	 */
	public int registerRequestCode(InterfacePlugin plugin, int requestCode)
	{
		int newCode = requestCode;
		while(resultTable.containsKey(newCode))
		{
			newCode++;
		}
		
		resultTable.put(newCode, plugin);
		
		return newCode;
	}
	
	public void registerLifeCycle(String classFullName)
	{
		if(!lifeCyclePlugins.contains(classFullName))
		{
			lifeCyclePlugins.add(classFullName);
		}
	}

	/**
	 * Returns null when the class is missing or cannot be built with a no-argument constructor; a
	 * class that is not an InterfacePlugin fails the cast and is caught too. Only successful
	 * instances are cached, so a failed load is retried on the next call.
	 */
	public InterfacePlugin getPluginByName(String classFullName)
	{
		InterfacePlugin instance = null;
		
		if(loadedPlugins.containsKey(classFullName))
		{
			instance = loadedPlugins.get(classFullName);
		}
		else
		{
			Class<?> c = null;
			Log.i(TAG, "class name : ----" + classFullName + "----");
			try
			{
				String fullName = classFullName.replace('/', '.');
				c = Class.forName(fullName);
			}
			catch (ClassNotFoundException e)
			{
				Log.w(TAG, "Class " + classFullName + " not found.");
				e.printStackTrace();
				return instance;
			}
			
			try
			{
				instance = (InterfacePlugin) c.getDeclaredConstructor().newInstance();
				if(instance != null)
				{
					loadedPlugins.put(classFullName, instance);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return instance;
	}
	
	/**
	 * Sends Destroy to the plugin before dropping it from the cache.
	 */
	public void removePluginByName(String classFullName)
	{
		if(loadedPlugins.containsKey(classFullName) && !lifeCyclePlugins.contains(classFullName))
		{
			InterfacePlugin plugin = loadedPlugins.get(classFullName);
			plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
			loadedPlugins.remove(classFullName);
		}
	}
	
	public Activity getMainActivity()
	{
		return mActivity;
	}
	
	public void runOnGLThread(Runnable r)
	{
		mGLSurfaceView.queueEvent(r);
	}
	/**
	 * A lifecycle plugin that fails to load or throws during Create is removed from the lifecycle
	 * list.
	 */
	public void onCreate(Activity activity, GLSurfaceView glView, Bundle bundle)
	{
		mActivity = activity;
		mGLSurfaceView = glView;
		
		Iterator<String> iterator = lifeCyclePlugins.iterator();
		while(iterator.hasNext())
		{
			String classFullName = iterator.next();
			InterfacePlugin plugin = getPluginByName(classFullName);
			if(plugin != null)
			{
				try
				{
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, bundle);
				}
				catch (Exception e)
				{
					iterator.remove();
				}
			}
			else
			{
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns true only for a registered code, which goes to that plugin alone and is then freed.
	 * Otherwise each lifecycle plugin receives the result, and names whose plugins are no longer
	 * loaded are pruned.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultTable.containsKey(requestCode))
		{
			InterfacePlugin plugin = resultTable.get(requestCode);
			plugin.onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
		}
		else
		{
			Iterator<String> iterator = lifeCyclePlugins.iterator();
			while(iterator.hasNext())
			{
				String classFullName = iterator.next();
				InterfacePlugin plugin = loadedPlugins.get(classFullName);
				if(plugin != null)
				{
					plugin.onActivityResult(requestCode, resultCode, data);
				}
				else
				{
					iterator.remove();
				}
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Goes to every loaded plugin, not only lifecycle ones; the keys are cached, so
	 * getPluginByName returns the existing instances. On Destroy both tables are cleared after the
	 * broadcast.
	 */
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle state, Bundle otherParam)
	{
		for(Iterator<String> iterator = loadedPlugins.keySet().iterator(); iterator.hasNext();)
		{
			String classFullName = iterator.next();
			InterfacePlugin plugin = getPluginByName(classFullName);
			plugin.onLifeCycle(state, otherParam);
		}
		
		if(state == InterfacePlugin.ActivityLifeCycle.Destroy)
		{
			loadedPlugins.clear();
			lifeCyclePlugins.clear();
		}
	}
	
	public static void notifyDownStack()
	{
		Intent newIntent = new Intent();
		newIntent.putExtra("plugin", true);
		newIntent.putExtra("isDownStack", true);
		sInstance.getMainActivity().setIntent(newIntent);
	}
	
	public static void unloadPlugin(InterfacePlugin plugin)
	{
		// Turns the dotted class name into slash form to build the key.
		sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
	}
	
	public static InterfacePlugin loadPlugin(String classFullName)
	{
		return sInstance.getPluginByName(classFullName);
	}
	
	/**
	 * Queues the call on the GL view's thread so native onPluginResult runs there rather than on
	 * the caller's thread.
	 */
	public static void onPluginResultAsync(final int requestCode, final int resultCode, final String jsonDetails)
	{
		sInstance.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onPluginResult(requestCode, resultCode, jsonDetails);
			}
		});
	}
	
	public static native void onPluginResult(int requestCode, int resultCode, String jsonDetails);
}
