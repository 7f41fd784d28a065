package kd.imc.bdm.common.helper;

/** Replacement of the base-data module (kd.imc.bdm): whether the code runs under a unit test (system property imc.unittest=true). */
public class UnitTestHelper {
    public static boolean isUnitTest() { return Boolean.getBoolean("imc.unittest"); }
}
