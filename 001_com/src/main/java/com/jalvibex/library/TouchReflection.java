/*
 * Reaches into framework touch internals by reflection: it reads a PopupWindow's touch interceptor
 * and a View's registered OnTouchListener, and calls ViewGroup's dispatchTransformedTouchEvent.
 * Each Field or Method is kept in a static field after the first successful lookup and reused for
 * every later instance. Only the dispatch method also remembers a failed lookup. Misses, wrong
 * types and exceptions all come back as null or false, so callers must treat those results as
 * "unknown" rather than "absent".
 */
package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

abstract class TouchReflection
{
	private static final String TAG = "Q0";
	private static Field touchInterceptorField = null;
	private static Field onTouchListenerField = null;
	private static Method getListenerInfoMethod = null;
	private static Method dispatchTransformedTouchEventMethod = null;
	/**
	 * Three states: null means not looked up yet, FALSE means the lookup failed and is never
	 * retried, TRUE means dispatchTransformedTouchEventMethod is cached.
	 */
	private static Boolean dispatchAvailable = null;

	static View.OnTouchListener getTouchInterceptor(final PopupWindow popupWindow)
	{
		// A failed lookup leaves the field null, so the search is repeated on the next call.
		if(touchInterceptorField == null)
		{
			touchInterceptorField = ReflectionUtils.findField(PopupWindow.class, "mTouchInterceptor");

		}

		if(touchInterceptorField == null)
		{
			return null;
		}

		touchInterceptorField.setAccessible(true);

		try
		{
			final Object o = touchInterceptorField.get(popupWindow);

			// The instanceof test also rejects null, so a popup without an interceptor yields
			// null.
			if(!(o instanceof View.OnTouchListener))
			{
				return null;
			}

			return (View.OnTouchListener)o;
		}
		catch(final Throwable ex)
		{
			JalvibexLog.logError(TAG, "Unexpected error while getting PopupWindow.mTouchInterceptor.", ex);
		}

		return null;
	}

	static View.OnTouchListener getViewTouchListener(@NonNull final View decorView)
	{
		if(getListenerInfoMethod == null)
		{
			getListenerInfoMethod = ReflectionUtils.findMethod(View.class, "getListenerInfo");

			if(getListenerInfoMethod == null)
			{
				return null;
			}

			if(!getListenerInfoMethod.isAccessible())
			{
				getListenerInfoMethod.setAccessible(true);
			}
		}

		Object listenerInfo = null;

		try
		{
			// ListenerInfo is the object in which View keeps its listeners; any failure leaves it
			// null and ends the method with null.
			listenerInfo = getListenerInfoMethod.invoke(decorView);
		}
		catch(final Throwable ex)
		{
			// not interested
		}

		if(listenerInfo == null)
		{
			return null;
		}

		if(onTouchListenerField == null)
		{
			// Looked up on the runtime class of the first ListenerInfo seen and then reused for
			// every view.
			onTouchListenerField = ReflectionUtils.findField(listenerInfo.getClass(), "mOnTouchListener");

			if(onTouchListenerField == null)
			{
				return null;
			}

			if(!onTouchListenerField.isAccessible())
			{
				onTouchListenerField.setAccessible(true);
			}
		}

		try
		{
			final Object o = onTouchListenerField.get(listenerInfo);

			if(!(o instanceof View.OnTouchListener))
			{
				return null;
			}

			return (View.OnTouchListener)o;
		}
		catch(final Throwable ex)
		{
			// not interested
		}

		return null;
	}

	static boolean dispatchTransformedTouchEvent(@NonNull final ViewGroup viewGroup, final MotionEvent event, final boolean cancel, @Nullable final View child, final int desiredPointerIdBits)
	{
		if(Boolean.FALSE.equals(dispatchAvailable))
		{
			return false;
		}

		if(dispatchAvailable == null)
		{
			dispatchTransformedTouchEventMethod = ReflectionUtils.findMethod(ViewGroup.class, "dispatchTransformedTouchEvent", MotionEvent.class, boolean.class, View.class, int.class);

			if(dispatchTransformedTouchEventMethod == null)
			{
				dispatchAvailable = Boolean.FALSE;
				return false;
			}

			if(!dispatchTransformedTouchEventMethod.isAccessible())
			{
				dispatchTransformedTouchEventMethod.setAccessible(true);
			}

			dispatchAvailable = Boolean.TRUE;
		}

		// The boxed return value is unwrapped only when it is a Boolean; an exception or any other
		// result leaves false.
		boolean result = false;

		try
		{
			final Object o = dispatchTransformedTouchEventMethod.invoke(viewGroup, event, cancel, child, desiredPointerIdBits);

			if(o instanceof Boolean)
			{
				result = (Boolean)o;
			}
		}
		catch(final Throwable ex)
		{
			// not interested
		}

		return result;
	}
}
