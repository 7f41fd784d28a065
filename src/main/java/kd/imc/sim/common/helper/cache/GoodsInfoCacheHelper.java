package kd.imc.sim.common.helper.cache;

public class GoodsInfoCacheHelper {
}
