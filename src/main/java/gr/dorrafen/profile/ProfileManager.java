/*
 * Wraps the base manager's request so each request shows the global loading indicator and keeps
 * its arguments, letting a five-second counter replay the same request while the state is not
 * idle.
 */
package gr.dorrafen.profile;

import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.Globals;

public class ProfileManager extends GeneralManager{
	/**
	 * These keep the last request's arguments so the counter can replay it; handler is replaced by
	 * the one the base class returns.
	 */
	private AsyncHttpClient client;
	private String url, method;
	private Object postData;
	private JsonHttpResponseHandler handler;
	
	public myState state = myState.ManagerStateIdle;
	
	@Override
	public  JsonHttpResponseHandler retrieveDataFrom(AsyncHttpClient client, final String url, final Object postData, final String method, final JsonHttpResponseHandler handler)
	{
		this.client = client;
		this.url = url;
		this.postData = postData;
		this.handler = handler;
		this.method = method;
		
		Globals.showLoadingIndicator();
		
		this.handler = super.retrieveDataFrom(client, url, postData, method, handler);
		
		// Every call, including a replay, starts its own five-second counter. It runs on the thread
		// pool, so its sleep does not hold up the app's other background tasks.
		new AsyncCounter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		
		return this.handler;
	}

	private class AsyncCounter extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				// The sleep runs inline on the background thread; interruptions end it early, and
				// the counter still returns normally.
				Runnable run = new Runnable()
				{
					@Override
					public void run() {
						try	{
							Thread.sleep(5000);
						} catch (InterruptedException e){}
					}
				};
				run.run();
			} catch (Exception e){}
			
			return 1;
		}
		
		protected void onPostExecute(Integer results)
		{
			if(state != myState.ManagerStateIdle){
				// The replay starts a new counter before the state is set back to idle. That
				// counter then finds idle and stops, so one non-idle state yields a single replay.
				retrieveDataFrom(client, url, postData, method, handler);
				state = myState.ManagerStateIdle;
				Globals.hideLoadingIndicator();
			}
		}
	}
	
	/**
	 * Only ManagerStateIdle stops the replay; both retrieving states trigger it.
	 */
	enum myState
	{
		ManagerStateRetrievingFirstPage,
		ManagerStateIdle,
		ManagerStateRetrievingPage
	}
}
