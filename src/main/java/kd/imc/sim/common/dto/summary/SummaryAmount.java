/*
 * Plain bean of six totals: two int counts and four BigDecimal amounts, in an lz-prefixed group
 * and an hz-prefixed group that each have fs, je and se fields. The int counts default to 0, but
 * the BigDecimal fields stay null until set. Callers that add them up must therefore handle null.
 */
package kd.imc.sim.common.dto.summary;

import java.math.BigDecimal;

/**
 * 乐企开票数据月度汇总金额（字段与汇总单一致）
 */
public class SummaryAmount {

    private int lzfpfs;

    private BigDecimal lzfpje;

    private BigDecimal lzfpse;

    private int hzfpfs;

    private BigDecimal hzfpje;

    private BigDecimal hzfpse;

    public int getLzfpfs() {
        return lzfpfs;
    }

    public void setLzfpfs(int lzfpfs) {
        this.lzfpfs = lzfpfs;
    }

    public BigDecimal getLzfpje() {
        return lzfpje;
    }

    public void setLzfpje(BigDecimal lzfpje) {
        this.lzfpje = lzfpje;
    }

    public BigDecimal getLzfpse() {
        return lzfpse;
    }

    public void setLzfpse(BigDecimal lzfpse) {
        this.lzfpse = lzfpse;
    }

    public int getHzfpfs() {
        return hzfpfs;
    }

    public void setHzfpfs(int hzfpfs) {
        this.hzfpfs = hzfpfs;
    }

    public BigDecimal getHzfpje() {
        return hzfpje;
    }

    public void setHzfpje(BigDecimal hzfpje) {
        this.hzfpje = hzfpje;
    }

    public BigDecimal getHzfpse() {
        return hzfpse;
    }

    public void setHzfpse(BigDecimal hzfpse) {
        this.hzfpse = hzfpse;
    }
}
