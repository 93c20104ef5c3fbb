/*
 * Carries one adjustment draft row as plain serializable data, with a getter and a setter for
 * every field and no logic beyond storing and returning values. No accessor validates, converts or
 * derives anything, so the boxed Long, BigDecimal, String and Date fields stay null until set. The
 * remark accessors and the tzsm accessors read and write one shared field, and the amount fields
 * are set independently of one another.
 */
package kd.taxc.til.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 调整草稿记录实体对象
 */
public class AdjustRecordDTO implements Serializable {
    
    /**
     * The fixed version id stops Java serialization from deriving one from the class shape, so
     * adding or removing a field still lets older serialized rows load, with absent fields left at
     * their defaults.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 行号
     */
    private int rowIndex;
    
    /**
     * 项目名称
     */
    private String itemName;
    
    /**
     * 纳税组织
     */
    private Long taxorg;
    
    /**
     * 草稿ID
     */
    private Long draftid;
    
    /**
     * 税款所属期
     */
    private String taxPeriod;
    
    /**
     * 调整说明
     */
    private String tzsm;
    
    /**
     * 调整前
     */
    private BigDecimal tzszq;
    
    /**
     * 调整后
     */
    private BigDecimal tzszh;
    
    /**
     * 原值
     */
    private BigDecimal originAmount;
    
    /**
     * 调整金额
     */
    private BigDecimal adjustAmount;
    
    /**
     * 调整后值
     */
    private BigDecimal totalAmount;
    
    /**
     * 调整类型
     */
    private String adjustType;
    
    /**
     * 草稿类型
     */
    private String drafttype;
    
    /**
     * 行编码
     */
    private String rowcode;
    
    /**
     * 草稿单号
     */
    private String draftnumber;
    
    /**
     * 创建人
     */
    private String creator;
    
    /**
     * 创建时间
     */
    private Date createTime;
    
    /**
     * 数据状态
     */
    private String datastatus;
    
    /**
     * 是否刷新修改
     */
    private boolean isrefreshmodify;
    
    /**
     * rowIndex is a primitive int, so a row whose index was never set reads as 0 rather than null.
     */
    public int getRowIndex() {
        return rowIndex;
    }
    
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    public String getItemName() {
        return itemName;
    }
    
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
    
    public String getTaxPeriod() {
        return taxPeriod;
    }
    
    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }
    
    /**
     * Returns tzsm, the same value getTzsm exposes; the remark and tzsm names are two views of one
     * field.
     */
    public String getRemark() {
        return tzsm;
    }
    
    /**
     * Overwrites tzsm, so whichever of setRemark or setTzsm runs last decides the stored text.
     */
    public void setRemark(String remark) {
        this.tzsm = remark;
    }
    
    public BigDecimal getOriginAmount() {
        return originAmount;
    }
    
    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }
    
    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }
    
    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }
    
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }
    
    /**
     * Stored as given; it is not computed from originAmount plus adjustAmount, so a caller that
     * changes one amount must set the others itself.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
    
    public String getAdjustType() {
        return adjustType;
    }
    
    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }
    
    /**
     * The stored Date object itself is returned, so changing it through the returned reference
     * changes this record too.
     */
    public Date getCreateTime() {
        return createTime;
    }
    
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    
    public String getDatastatus() {
        return datastatus;
    }
    
    public void setDatastatus(String datastatus) {
        this.datastatus = datastatus;
    }
    
    /**
     * taxorg and draftid are boxed Longs and can be null, so unboxing them without a check can
     * throw NullPointerException.
     */
    public Long getTaxorg() {
        return taxorg;
    }
    
    public void setTaxorg(Long taxorg) {
        this.taxorg = taxorg;
    }
    
    public Long getDraftid() {
        return draftid;
    }
    
    public void setDraftid(Long draftid) {
        this.draftid = draftid;
    }
    
    public String getTzsm() {
        return tzsm;
    }
    
    public void setTzsm(String tzsm) {
        this.tzsm = tzsm;
    }
    
    /**
     * tzszq and tzszh are kept apart from originAmount and totalAmount; no accessor copies values
     * between the two pairs.
     */
    public BigDecimal getTzszq() {
        return tzszq;
    }
    
    public void setTzszq(BigDecimal tzszq) {
        this.tzszq = tzszq;
    }
    
    public BigDecimal getTzszh() {
        return tzszh;
    }
    
    public void setTzszh(BigDecimal tzszh) {
        this.tzszh = tzszh;
    }
    
    public String getDrafttype() {
        return drafttype;
    }
    
    public void setDrafttype(String drafttype) {
        this.drafttype = drafttype;
    }
    
    public String getRowcode() {
        return rowcode;
    }
    
    public void setRowcode(String rowcode) {
        this.rowcode = rowcode;
    }
    
    public String getDraftnumber() {
        return draftnumber;
    }
    
    public void setDraftnumber(String draftnumber) {
        this.draftnumber = draftnumber;
    }
    
    public String getCreator() {
        return creator;
    }
    
    public void setCreator(String creator) {
        this.creator = creator;
    }
    
    /**
     * The flag is a primitive boolean, so it reads false until set; its getter uses a get prefix
     * rather than is.
     */
    public boolean getIsrefreshmodify() {
        return isrefreshmodify;
    }
    
    public void setIsrefreshmodify(boolean isrefreshmodify) {
        this.isrefreshmodify = isrefreshmodify;
    }
    
}
