package com.galveno.aflatum;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.server.Server;

/**
 * Robolectric's runner, with the replacement server (stubs/server) kept outside the sandbox: one server, on the
 * machine's side, serves every test and keeps its data for the whole run.
 */
public class AppTestRunner extends RobolectricTestRunner
{
	public AppTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
		try
		{
			Server.start();
		}
		catch (Exception e)
		{
			throw new InitializationError(e);
		}
	}

	/** Each test is a run of the app's process: when it ends, the screens the main screen keeps for reuse go too. */
	public static class Lifecycle extends DefaultTestLifecycle
	{
		@Override
		public void afterTest(Method method)
		{
			CasesActivity.ECasesFragments.clearFragments();
			super.afterTest(method);
		}
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass()
	{
		return Lifecycle.class;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.server")
				.build();
	}
}
