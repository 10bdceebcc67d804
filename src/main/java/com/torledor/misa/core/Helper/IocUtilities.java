/*
 * Holds one publicly assignable static IActivityInjectionService reference, null until code sets
 * it.
 */
package com.torledor.misa.core.Helper;

import com.torledor.misa.core.contracts.services.IActivityInjectionService;

public class IocUtilities {

	public static IActivityInjectionService activityInjectionService;
	
}
