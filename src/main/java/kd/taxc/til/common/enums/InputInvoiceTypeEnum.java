/*
 * Defines the invoice-type filters for the transfer-out invoice overview: each constant pairs an
 * invoice type code, a localized label, the list of type codes it covers and a QFilter for the
 * matching inbound invoice sub-table rows. ALL_INVOICE uses code 0 and a code list that holds
 * every code listed by the other constants, and its filter only asks for real_output_amount above
 * zero. getInvoiceType maps a code back to its constant, and the getters return the stored values
 * without copying them.
 */
package kd.taxc.til.common.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.til.common.util.MultiLangEnumBridge;

/**
 * 转出发票总览，发票类型过滤条件
 */
public enum InputInvoiceTypeEnum {
	/**全部发票类型,有转出金额即可*/
	ALL_INVOICE(
            0L,//发票类型
            new MultiLangEnumBridge("转出总览","InputInvoiceTypeEnum_9","taxc-til"),//描述
            Arrays.asList(961639304377984000L, 961640097369875456L, 961634333825754112L, 961642468384760832L, 961641829533496320L,
		            961640926684439552L, 961641064953820160L, 961642651029877760L, 961642939052733440L, 1376129501813207040L,
		            1376129725579325440L, 1715266493832248320L, 1715267177252499456L, 2236268408490588160L, 2329887806995941376L,
		            961643098478273536L,1976201167029761024L
            ),//发票类型集合
            new QFilter("real_output_amount",
                    ">", BigDecimal.ZERO)), //发票主表对应的转入发票子表数据过滤condition
    /**
     * Apart from ALL_INVOICE, this is the only constant whose code list has two entries; the
     * second code has no constant of its own, so getInvoiceType returns null for it even though
     * this list covers it.
     */
    SPECIAL_ELECTRON(
            961639304377984000L,//发票类型
            new MultiLangEnumBridge("增值税专用发票","InputInvoiceTypeEnum_0","taxc-til"),//描述
            Arrays.asList(961639304377984000L, 961640097369875456L),//发票类型集合
            new QFilter("deduction_purpose",
                    "=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3"))) //发票主表对应的转入发票子表数据过滤condition
    ),
    /**
     * The constants that filter only on transport_deduction = "1" are this one and TRAIN, AIR,
     * TRANSPORT, SHIP and IM_INV_ELECTRIC_GENERAL; none of them check deduction_purpose or
     * authenticate_flag.
     */
    ORDINARY_ELECTRON(
            961634333825754112L,//发票类型
            new MultiLangEnumBridge("电子普通发票","InputInvoiceTypeEnum_1","taxc-til"),//描述
            Collections.singletonList(961634333825754112L),//发票类型集合
            new QFilter("transport_deduction",
                    "=", "1") //发票主表对应的转入发票子表数据过滤condition
    ),
	/**
	 * This constant and MOTOR_INVOICE filter on deduction_purpose alone, without the
	 * authenticate_flag condition that SPECIAL_ELECTRON adds.
	 */
	TOLL_ELECTRON(
			961642468384760832L,//发票类型
			new MultiLangEnumBridge("通行费发票","InputInvoiceTypeEnum_2","taxc-til"),//描述
			Collections.singletonList(961642468384760832L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	MOTOR_INVOICE(
			961641829533496320L,//发票类型
			new MultiLangEnumBridge("机动车销售统一发票","InputInvoiceTypeEnum_3","taxc-til"),//描述
			Collections.singletonList(961641829533496320L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	TRAIN_INVOICE(
			961640926684439552L,//发票类型
			new MultiLangEnumBridge("火车/高铁票","InputInvoiceTypeEnum_4","taxc-til"),//描述
			Collections.singletonList(961640926684439552L),//发票类型集合
			new QFilter("transport_deduction",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	AIR_INVOICE(
			961641064953820160L,//发票类型
			new MultiLangEnumBridge("飞机票","InputInvoiceTypeEnum_5","taxc-til"),//描述
			Collections.singletonList(961641064953820160L),//发票类型集合
			new QFilter("transport_deduction",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	TRANSPORT_INVOICE(
			961642651029877760L,//发票类型
			new MultiLangEnumBridge("汽车票","InputInvoiceTypeEnum_10","taxc-til"),//描述
			Collections.singletonList(961642651029877760L),//发票类型集合
			new QFilter("transport_deduction",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	SHIP_INVOICE(
			961642939052733440L,//发票类型
			new MultiLangEnumBridge("轮船票","InputInvoiceTypeEnum_8","taxc-til"),//描述
			Collections.singletonList(961642939052733440L),//发票类型集合
			new QFilter("transport_deduction",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	IM_INV_ELECTRIC_GENERAL(
			1376129501813207040L,//发票类型
			new MultiLangEnumBridge("数电发票（普通发票）","InputInvoiceTypeEnum_14","taxc-til"),//描述
			Collections.singletonList(1376129501813207040L),//发票类型集合
			new QFilter("transport_deduction",
					"=", "1") //发票主表对应的转入发票子表数据过滤condition
	),
	/**
	 * This is the strictest pattern: deduction_purpose, authenticate_flag and an invoice_status
	 * limited to 0, 7 or 8, all joined with and; the four constants that follow repeat it exactly.
	 */
	IM_INV_ELECTRIC_SPECIAL(
			1376129725579325440L,//发票类型
			new MultiLangEnumBridge("数电发票（增值税专用发票）","InputInvoiceTypeEnum_11","taxc-til"),//描述
			Collections.singletonList(1376129725579325440L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3")))
					.and("invoice_status", "in", Arrays.asList("0","7","8")) //发票主表对应的转入发票子表数据过滤condition
	),
	IM_INV_ELECTRIC_AIR_ELE(
			1715266493832248320L,//发票类型
			new MultiLangEnumBridge("数电发票（航空运输电子客票行程单）","InputInvoiceTypeEnum_12","taxc-til"),//描述
			Collections.singletonList(1715266493832248320L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3")))
					.and("invoice_status", "in", Arrays.asList("0","7","8")) //发票主表对应的转入发票子表数据过滤condition
	),
	IM_INV_ELECTRIC_TRAIN_ELE(
			1715267177252499456L,//发票类型
			new MultiLangEnumBridge("数电发票（铁路电子客票）","InputInvoiceTypeEnum_13","taxc-til"),//描述
			Collections.singletonList(1715267177252499456L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3")))
					.and("invoice_status", "in", Arrays.asList("0","7","8")) //发票主表对应的转入发票子表数据过滤condition
	),
	MOTOR_ELE_INVOICE(
			2236268408490588160L,//发票类型
			new MultiLangEnumBridge("数电发票（机动车销售统一发票）","InputInvoiceTypeEnum_15","taxc-til"),//描述
			Collections.singletonList(2236268408490588160L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3")))
					.and("invoice_status", "in", Arrays.asList("0","7","8")) //发票主表对应的转入发票子表数据过滤condition
	),
	RIM_INV_TOLL_ELE_NEW(
			2329887806995941376L,//发票类型
			new MultiLangEnumBridge("数电发票（通行费发票）","InputInvoiceTypeEnum_16","taxc-til"),//描述
			Collections.singletonList(2329887806995941376L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3")))
					.and("invoice_status", "in", Arrays.asList("0","7","8")) //发票主表对应的转入发票子表数据过滤condition
	),
	/**
	 * This constant and RIM_INV_CUSTOM use the same two conditions as SPECIAL_ELECTRON, with no
	 * invoice_status restriction.
	 */
	RIM_INVOICE(
			961643098478273536L,//发票类型
			new MultiLangEnumBridge("海关缴款书","InputInvoiceTypeEnum_17","taxc-til"),//描述
			Collections.singletonList(961643098478273536L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3"))) //发票主表对应的转入发票子表数据过滤condition
	),
	RIM_INV_CUSTOM(
			1976201167029761024L,//发票类型
			new MultiLangEnumBridge("增值税代扣代缴完税凭证","InputInvoiceTypeEnum_18","taxc-til"),//描述
			Collections.singletonList(1976201167029761024L),//发票类型集合
			new QFilter("deduction_purpose",
					"=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1","2","3"))) //发票主表对应的转入发票子表数据过滤condition
	);
	/**
	 * The four fields are assigned only by the constructor and have no setters, so each constant
	 * keeps the values given in its declaration.
	 */
	private
	Long code;//发票类型
	private
	MultiLangEnumBridge bridge;//描述
	private
	List<Long> codeList;//发票类型集合

    private
    QFilter filter;//发票主表对应的转入发票子表数据过滤condition
    /**
     * The lists come from Arrays.asList or Collections.singletonList, so the lists returned by
     * getCodeList cannot grow, and the singleton lists cannot be changed at all.
     */
    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge, List<Long> codeList, QFilter filter) {
        this.code = code;
        this.codeList = codeList;
        this.bridge = bridge;
        this.filter = filter;
    }
	/**
	 * Scans the constants in declaration order and returns the first whose code equals the
	 * argument, so 0L yields ALL_INVOICE. The comparison uses equals, which compares Long values
	 * rather than references. A null or unknown code matches nothing and the method returns null,
	 * which callers must handle.
	 */
	public static
	InputInvoiceTypeEnum getInvoiceType(Long code) {
		for (InputInvoiceTypeEnum invoiceType : values()) {
			if (invoiceType.getCode().equals(code)) {
				return invoiceType;
			}
		}

		return null;
	}
	public Long getCode() {
		return this.code;
	}
	public String getName() {
		// The label is fetched through the bridge on every call rather than stored as text in the
		// constant.
		return bridge.loadKDString();
	}

	public List<Long> getCodeList() {
		return codeList;
	}

    /**
     * Each constant holds one QFilter built when the enum is loaded, and this method returns that
     * same instance.
     */
    public QFilter getFilter() {
        return filter;
    }
}
