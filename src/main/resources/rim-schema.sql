-- Tables of the invoice-receiving module's entities: entity x = table t_x, field y = column fy, id = fid.
-- A column referencing another table's fid is a base-data field. Table comment 'entry:<entity>.<key>'
-- marks an entry (fid = parent, fentryid = row, fseq = order); 'mulbasedata:<entity>.<key>-><entity>'
-- a multi-select reference (fid, fpkid, fbasedataid). Column comment 'caption|combo:v=text;...' gives
-- drop-down captions, 'caption|multilang' a multi-language text.

CREATE TABLE t_rim_config (
    fid BIGINT PRIMARY KEY,
    ftype VARCHAR(100),
    fkey VARCHAR(100),
    fvalue VARCHAR(2000)
);
CREATE TABLE t_imc_config (
    fid BIGINT PRIMARY KEY,
    fgroup VARCHAR(100),
    fkey VARCHAR(100),
    fvalue VARCHAR(2000)
);
CREATE TABLE t_rim_cache (
    fkey VARCHAR(500) PRIMARY KEY,
    fvalue CLOB,
    fexpire_time TIMESTAMP
);
CREATE TABLE t_rim_invoice (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100) COMMENT '发票流水号',
    finvoice_code VARCHAR(20) COMMENT '发票代码',
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    foriginal_state VARCHAR(10) COMMENT '签收状态|combo:0=未签收;1=已签收',
    fsaler_name VARCHAR(200) COMMENT '销方名称',
    fsaler_tax_no VARCHAR(50) COMMENT '销方税号',
    fbuyer_name VARCHAR(200) COMMENT '购方名称',
    fbuyer_tax_no VARCHAR(50) COMMENT '购方税号',
    finvoice_type BIGINT COMMENT '发票类型',
    finvoice_date TIMESTAMP COMMENT '开票日期',
    ftotal_amount DECIMAL(23,2) DEFAULT 0 COMMENT '价税合计',
    ftotal_tax_amount DECIMAL(23,2) DEFAULT 0 COMMENT '税额',
    fremark VARCHAR(500),
    fexpense_status VARCHAR(10) COMMENT '报销状态|combo:1=未用;30=在用;60=已用;65=已入账',
    forg BIGINT COMMENT '核算组织' REFERENCES t_bos_org(fid),
    forg_id BIGINT GENERATED ALWAYS AS (forg),
    fmatch_status VARCHAR(10) DEFAULT '1' COMMENT '匹配状态|combo:1=未匹配;2=匹配中;3=已匹配;4=已撤销;5=匹配失败;6=修改为未匹配;7=已确认',
    ftenant_no VARCHAR(50),
    fdelete VARCHAR(1) DEFAULT '1',
    fexpense_id VARCHAR(500),
    fexpense_num VARCHAR(500) COMMENT '单据编号',
    fvouch_id VARCHAR(100),
    fvouch_no VARCHAR(100) COMMENT '凭证号',
    fvouch_business_date TIMESTAMP,
    fvouch_account_date TIMESTAMP,
    fvouch_resource VARCHAR(10),
    fbillno VARCHAR(100) COMMENT '单据编号',
    ftax_org BIGINT COMMENT '税务组织' REFERENCES t_bos_org(fid),
    finvoice_amount DECIMAL(23,2) DEFAULT 0 COMMENT '金额',
    fcheck_code VARCHAR(50) COMMENT '校验码',
    ftag VARCHAR(500) COMMENT '标注',
    fmul_class_name VARCHAR(500) COMMENT '标签',
    fcheck_status VARCHAR(10) COMMENT '查验状态|combo:0=未查验;1=查验成功;2=查验失败;4=无需查验',
    ftax_recorded_status VARCHAR(10) DEFAULT '0' COMMENT '入账状态|combo:0=未入账;1=已入账;4=已撤销入账',
    frecorded_purpose VARCHAR(10) COMMENT '入账用途|combo:01=企业所得税税前扣除;02=企业所得税不扣除',
    frecorded_time TIMESTAMP COMMENT '入账时间',
    feffective_tax_amount DECIMAL(23,2) DEFAULT 0,
    fauthenticate_flag VARCHAR(10) DEFAULT '0',
    fdeduction_purpose VARCHAR(10),
    fnot_deductible_type VARCHAR(10),
    ftax_period TIMESTAMP,
    fselect_time TIMESTAMP,
    fagric_handle_status VARCHAR(10),
    ftransport_deduction VARCHAR(10),
    fcollect_type VARCHAR(10) COMMENT '采集方式',
    fresource VARCHAR(100) COMMENT '来源',
    fdeduction_flag VARCHAR(10),
    fisvoucher VARCHAR(1) DEFAULT '0',
    finvoice_status VARCHAR(10) DEFAULT '0',
    foutput_type VARCHAR(10),
    felectronic_no VARCHAR(30),
    fcreatetime TIMESTAMP,
    fpurchase_ticket VARCHAR(10),
    finvoice_risk_level VARCHAR(10),
    famount DECIMAL(23,2) DEFAULT 0
);
CREATE TABLE t_rim_invoice_mul_class (
    fid BIGINT,
    fpkid BIGINT PRIMARY KEY,
    fbasedataid BIGINT
);
COMMENT ON TABLE t_rim_invoice_mul_class IS 'mulbasedata:rim_invoice.mul_class->rim_invoice_class';
CREATE TABLE t_rim_inv_collect_user (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fcollect_user BIGINT REFERENCES t_bos_user(fid),
    frim_user BIGINT
);
COMMENT ON TABLE t_rim_inv_collect_user IS 'entry:rim_invoice.collect_user_entry';
CREATE TABLE t_rim_invoice_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fgoods_name VARCHAR(200) COMMENT '货物或应税劳务名称',
    fspecification VARCHAR(100) COMMENT '规格型号',
    funit VARCHAR(50) COMMENT '单位',
    fnum DECIMAL(18,6) COMMENT '数量',
    funit_price DECIMAL(18,6) COMMENT '单价',
    fdetail_amount DECIMAL(18,2) COMMENT '金额',
    ftax_rate VARCHAR(20) COMMENT '税率',
    ftax_amount DECIMAL(18,2) COMMENT '税额'
);
COMMENT ON TABLE t_rim_invoice_item IS 'entry:rim_invoice.items';
CREATE TABLE t_rim_expense_relation (
    fid BIGINT PRIMARY KEY,
    fexpense_id VARCHAR(100),
    fexpense_num VARCHAR(100),
    fserial_no VARCHAR(100),
    fstatus VARCHAR(10) COMMENT '报销状态|combo:1=未用;30=在用;60=已用;65=已入账',
    fentityid VARCHAR(100),
    fresource VARCHAR(50),
    fcreate_time TIMESTAMP
);
CREATE TABLE t_rim_bill_match_rule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200),
    fcreateorg BIGINT REFERENCES t_bos_org(fid),
    fuseorg BIGINT REFERENCES t_bos_org(fid),
    forg BIGINT REFERENCES t_bos_org(fid),
    fsrccreateorg BIGINT REFERENCES t_bos_org(fid),
    fctrlstrategy VARCHAR(10),
    fkey VARCHAR(100),
    finvoice_amount BOOLEAN DEFAULT FALSE,
    funit_price BOOLEAN DEFAULT FALSE,
    fnum BOOLEAN DEFAULT FALSE,
    fpercent_abs_amount VARCHAR(1) COMMENT '金额容差方式|combo:0=百分比;1=绝对值',
    fpercent_amount DECIMAL(23,10) DEFAULT 0,
    fabs_amount DECIMAL(23,10) DEFAULT 0,
    fpercent_abs_price VARCHAR(1) COMMENT '单价容差方式|combo:0=百分比;1=绝对值',
    fpercent_price DECIMAL(23,10) DEFAULT 0,
    fabs_price DECIMAL(23,10) DEFAULT 0,
    fpercent_abs_num VARCHAR(1) COMMENT '数量容差方式|combo:0=百分比;1=绝对值',
    fpercent_num DECIMAL(23,10) DEFAULT 0,
    fabs_num DECIMAL(23,10) DEFAULT 0,
    fstore_date VARCHAR(10) DEFAULT '2' COMMENT '入库日期范围|combo:1=近一个月;2=近三个月;3=近半年;4=近一年;5=自定义',
    fstore_start_date TIMESTAMP,
    fstore_end_date TIMESTAMP
);
CREATE TABLE t_rim_bill_match_rule_supplier (
    fid BIGINT,
    fpkid BIGINT PRIMARY KEY,
    fbasedataid BIGINT REFERENCES t_bd_supplier(fid)
);
COMMENT ON TABLE t_rim_bill_match_rule_supplier IS 'mulbasedata:rim_bill_match_rule.suppliers->bd_supplier';
CREATE TABLE t_rim_field_setting (
    fid BIGINT PRIMARY KEY
);
CREATE TABLE t_rim_field_setting_entry (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fkey VARCHAR(100),
    fname VARCHAR(200)
);
COMMENT ON TABLE t_rim_field_setting_entry IS 'entry:rim_field_setting.entryentity';
CREATE TABLE t_rim_instock_bill (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(100),
    fissue_date TIMESTAMP,
    forg_no VARCHAR(50),
    forg BIGINT REFERENCES t_bos_org(fid),
    fsupplier_no VARCHAR(50),
    fsupplier_name VARCHAR(200),
    fsupplier BIGINT REFERENCES t_bd_supplier(fid),
    fsystem VARCHAR(50),
    fcreator BIGINT REFERENCES t_bos_user(fid),
    fmatch_status VARCHAR(10) COMMENT '匹配状态|combo:1=未匹配;2=部分匹配;3=完全匹配',
    fmatch_degree DECIMAL(23,10) DEFAULT 0,
    fsupplier_location VARCHAR(200),
    fcurrencyid BIGINT
);
CREATE TABLE t_rim_instock_bill_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    funiqueid VARCHAR(100),
    fmaterial_seq DECIMAL(23,10) DEFAULT 0,
    funit_text VARCHAR(50),
    fnum DECIMAL(23,10) DEFAULT 0,
    funit_price DECIMAL(23,10) DEFAULT 0,
    fmaterial_name VARCHAR(200),
    forder_seq DECIMAL(23,10) DEFAULT 0,
    forderno VARCHAR(100),
    famount DECIMAL(23,2) DEFAULT 0,
    fline_match_status VARCHAR(10),
    fmaterial_no VARCHAR(100)
);
COMMENT ON TABLE t_rim_instock_bill_item IS 'entry:rim_instock_bill.items';
CREATE TABLE t_rim_temp_file (
    fid BIGINT PRIMARY KEY,
    fpath VARCHAR(500),
    ffilename VARCHAR(200),
    fcreatetime TIMESTAMP
);
CREATE TABLE t_bdm_download_center (
    fid BIGINT PRIMARY KEY,
    fapplytime TIMESTAMP,
    fappid VARCHAR(50),
    fsource VARCHAR(200),
    ffilename VARCHAR(200),
    fhandlestate VARCHAR(10) COMMENT '处理状态|combo:1=处理中;2=已完成;3=失败',
    fapplicant VARCHAR(50),
    fexp_param VARCHAR(500),
    fdelstate VARCHAR(10),
    ffile_type VARCHAR(10),
    fqfilter_tag CLOB,
    ffileurl VARCHAR(500)
);
CREATE TABLE t_bdm_download_center_detail (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fserial_no VARCHAR(100),
    fdeal_result VARCHAR(10)
);
COMMENT ON TABLE t_bdm_download_center_detail IS 'entry:bdm_download_center.invoice_detail';
CREATE TABLE t_rim_recognition_result (
    fid BIGINT PRIMARY KEY,
    fcreate_time TIMESTAMP,
    ffile_hash VARCHAR(64),
    ffile_path VARCHAR(500),
    ffile_name VARCHAR(200)
);
CREATE TABLE t_rim_check_result (
    fid BIGINT PRIMARY KEY,
    fcheck_time TIMESTAMP,
    fserial_no VARCHAR(100)
);
CREATE TABLE t_rim_down_account (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fbatch_no VARCHAR(100),
    ftax_no VARCHAR(50),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30),
    finvoice_date TIMESTAMP,
    ftotal_amount DECIMAL(23,2) DEFAULT 0
);
CREATE TABLE t_rim_invoice_log (
    fid BIGINT PRIMARY KEY,
    fcreate_time TIMESTAMP,
    fserial_no VARCHAR(100),
    fsource VARCHAR(50),
    fcontent VARCHAR(500)
);
CREATE TABLE t_rim_down_input (
    fid BIGINT PRIMARY KEY,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_rim_down_apply_log (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP
);
CREATE TABLE t_rim_leqi_purpose (
    fid BIGINT PRIMARY KEY,
    fhandle_status VARCHAR(10),
    fcreatetime TIMESTAMP,
    fserial_no VARCHAR(100),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30),
    ftax_no VARCHAR(50),
    forg BIGINT REFERENCES t_bos_org(fid),
    foperate_type VARCHAR(10),
    fmodifytime TIMESTAMP,
    fdescription VARCHAR(500)
);
CREATE TABLE t_rim_select_account (
    fid BIGINT PRIMARY KEY,
    fhandle_status VARCHAR(10),
    fcreate_time TIMESTAMP,
    fbatch_no VARCHAR(100),
    ftax_no VARCHAR(50),
    fserial_no VARCHAR(100),
    finvoice_type BIGINT,
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30),
    feffective_tax_amount DECIMAL(23,2),
    fnot_deductible_type VARCHAR(10),
    fdescription VARCHAR(500)
);
CREATE TABLE t_rim_select_log (
    fid BIGINT PRIMARY KEY,
    fcreate_time TIMESTAMP,
    ftax_no VARCHAR(50),
    forg BIGINT REFERENCES t_bos_org(fid),
    fbatch_no VARCHAR(100),
    ftask_no VARCHAR(100),
    fselect_type VARCHAR(10) COMMENT '业务类型|combo:1=同步勾选;2=异步勾选;6=批量抵扣;7=入账;8=农产品处理',
    foperate_type VARCHAR(10) COMMENT '操作类型|combo:1=勾选;2=撤销勾选;9=批量抵扣',
    fselect_opera_type VARCHAR(10),
    fdeductible_mode VARCHAR(10),
    fhandle_status VARCHAR(10) COMMENT '处理状态|combo:1=处理成功;2=处理失败;3=处理中',
    ftotal_num INTEGER DEFAULT 0,
    fsuccess_num INTEGER DEFAULT 0,
    ffail_num INTEGER DEFAULT 0,
    ftax_period TIMESTAMP,
    fstatistics_status VARCHAR(10) COMMENT '统计状态|combo:1=预处理;2=已创建未确认;3=已创建已确认;4=已确认',
    fresult_json_tag CLOB,
    fdescription VARCHAR(4000),
    fupdate_time TIMESTAMP,
    fbill_type VARCHAR(10),
    fcreater BIGINT REFERENCES t_bos_user(fid)
);
CREATE TABLE t_rim_down_log (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP,
    forg BIGINT REFERENCES t_bos_org(fid),
    ftax_no VARCHAR(50),
    finout VARCHAR(10) COMMENT '下载类型|combo:1=进项全量;2=销项全量;3=进项要素;4=数电文件;5=农产品;7=勾选统计;8=勾选信息',
    faws_invoice_type VARCHAR(200),
    fstart_date TIMESTAMP,
    fend_date TIMESTAMP,
    fbatch_no VARCHAR(100),
    ftaskno VARCHAR(100),
    fgov_status VARCHAR(10) COMMENT '同步状态|combo:1=申请中;2=数据不全;3=下载成功;4=下载失败;5=已受理;6=进销项下载处理中;7=重新下载;8=已作废',
    fdescription VARCHAR(500),
    fmodifytime TIMESTAMP
);
CREATE TABLE t_rim_expense_df_log (
    fid BIGINT PRIMARY KEY,
    fcreate_time TIMESTAMP
);
CREATE TABLE t_rim_async_recog_task (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP,
    ftasktype VARCHAR(50),
    ftaskid VARCHAR(100),
    fpostdata_tag CLOB,
    ffileinfo_tag CLOB,
    fresult_tag CLOB,
    fstatus VARCHAR(20) COMMENT '任务状态|combo:PENDING=待处理;PROCESSING=处理中;COMPLETED=已完成;FAILED=失败',
    fpostnum INTEGER DEFAULT 0,
    forg BIGINT REFERENCES t_bos_org(fid),
    fcreator BIGINT REFERENCES t_bos_user(fid),
    fmodifytime TIMESTAMP
);
CREATE TABLE t_rim_fpzs_temp_list (
    fid BIGINT PRIMARY KEY,
    fcreatetime TIMESTAMP
);
CREATE TABLE t_rim_check_record (
    fid BIGINT PRIMARY KEY,
    fcreate_time TIMESTAMP
);
CREATE TABLE t_rim_inv_special (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    ftenant_no VARCHAR(50),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30)
);
CREATE TABLE t_rim_inv_special_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fgoods_name VARCHAR(200),
    fgoods_code VARCHAR(50),
    fspec_model VARCHAR(100),
    funit VARCHAR(50),
    fnum DECIMAL(23,10),
    funit_price DECIMAL(23,10),
    fdetail_amount DECIMAL(23,2) DEFAULT 0,
    ftax_rate DECIMAL(23,4),
    ftax_amount DECIMAL(23,2),
    fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行',
    fline_match_status VARCHAR(10) DEFAULT '1'
);
COMMENT ON TABLE t_rim_inv_special_item IS 'entry:rim_inv_special.items';
CREATE TABLE t_rim_inv_ordinary (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    ftenant_no VARCHAR(50),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30)
);
CREATE TABLE t_rim_inv_ordinary_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fgoods_name VARCHAR(200),
    fgoods_code VARCHAR(50),
    fspec_model VARCHAR(100),
    funit VARCHAR(50),
    fnum DECIMAL(23,10),
    funit_price DECIMAL(23,10),
    fdetail_amount DECIMAL(23,2) DEFAULT 0,
    ftax_rate DECIMAL(23,4),
    ftax_amount DECIMAL(23,2),
    fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行',
    fline_match_status VARCHAR(10) DEFAULT '1'
);
COMMENT ON TABLE t_rim_inv_ordinary_item IS 'entry:rim_inv_ordinary.items';
CREATE TABLE t_rim_inv_electric (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    ftenant_no VARCHAR(50),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30)
);
CREATE TABLE t_rim_inv_electric_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fgoods_name VARCHAR(200),
    fgoods_code VARCHAR(50),
    fspec_model VARCHAR(100),
    funit VARCHAR(50),
    fnum DECIMAL(23,10),
    funit_price DECIMAL(23,10),
    fdetail_amount DECIMAL(23,2) DEFAULT 0,
    ftax_rate DECIMAL(23,4),
    ftax_amount DECIMAL(23,2),
    fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行',
    fline_match_status VARCHAR(10) DEFAULT '1'
);
COMMENT ON TABLE t_rim_inv_electric_item IS 'entry:rim_inv_electric.items';
CREATE TABLE t_rim_bill_match_relation (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    finvoice_seq VARCHAR(20),
    fshow_seq VARCHAR(20),
    fbillid BIGINT,
    fbillno VARCHAR(100),
    fmaterialid VARCHAR(100),
    fmatch_degree DECIMAL(23,2),
    fmatch_type VARCHAR(1) COMMENT '匹配方式|combo:1=手工匹配;2=自动匹配',
    fmatch_time TIMESTAMP,
    fupdate_time TIMESTAMP
);
CREATE TABLE t_rim_bill_match_log (
    fid BIGINT PRIMARY KEY,
    ftaskno VARCHAR(100),
    fserial_no VARCHAR(100),
    finvoice_no VARCHAR(30),
    fsupplier BIGINT REFERENCES t_bd_supplier(fid),
    fcreator BIGINT REFERENCES t_bos_user(fid),
    fhandle_status VARCHAR(1) COMMENT '处理状态|combo:0=处理中;1=已匹配;2=未匹配',
    fresult VARCHAR(500),
    fparam VARCHAR(500),
    fcreate_time TIMESTAMP,
    fhandle_time TIMESTAMP
);
CREATE TABLE t_rim_enterprise (
    fid BIGINT PRIMARY KEY,
    forg BIGINT REFERENCES t_bos_org(fid),
    ftax_no VARCHAR(50) COMMENT '税号',
    fname VARCHAR(200) COMMENT '企业名称',
    ftaxpayer_type VARCHAR(1) DEFAULT '1' COMMENT '纳税人类型|combo:1=一般纳税人;2=小规模纳税人',
    fdk_type VARCHAR(10) COMMENT '收票通道',
    fdown_dk_type VARCHAR(10) COMMENT '下载通道',
    fskssq VARCHAR(6) COMMENT '当前税款所属期',
    ftax_status VARCHAR(10) COMMENT '纳税人状态|combo:1=正常;2=非正常;3=注销'
);
CREATE TABLE t_rim_tenant (
    fid BIGINT PRIMARY KEY,
    ftenant_id VARCHAR(100),
    ftenant_no VARCHAR(100)
);
CREATE TABLE t_rim_invoice_type (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200) COMMENT '名称'
);
CREATE TABLE t_rim_sys_param (
    fid BIGINT PRIMARY KEY,
    forg BIGINT DEFAULT 0 COMMENT '组织，0=全部组织',
    fkey VARCHAR(100),
    fvalue VARCHAR(2000)
);
CREATE TABLE t_rim_invoice_class (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(200),
    fenable VARCHAR(1) DEFAULT '1',
    fclass_user BIGINT
);
CREATE TABLE t_rim_expense_status_log (
    fid BIGINT PRIMARY KEY,
    fexpense_id VARCHAR(100),
    fexpense_num VARCHAR(100),
    fserial_no VARCHAR(100),
    faction VARCHAR(20),
    fold_status VARCHAR(10),
    fstatus VARCHAR(10),
    foperator VARCHAR(100),
    fcreate_time TIMESTAMP
);
CREATE TABLE t_rim_invoice_debinding (
    fid BIGINT PRIMARY KEY,
    finvoice_type VARCHAR(10),
    finvoice_code VARCHAR(20),
    finvoice_no VARCHAR(30),
    finvoice_date TIMESTAMP,
    finvoice_date4 TIMESTAMP,
    fsequence_no VARCHAR(50),
    fpassenger_name VARCHAR(100),
    ftrain_num VARCHAR(20),
    feticket_no VARCHAR(50),
    fprint_num VARCHAR(50),
    finvoice_date3 TIMESTAMP,
    fexit VARCHAR(100),
    ftax_paid_proof_no VARCHAR(50),
    fcustom_declaration_no VARCHAR(50),
    fnumber VARCHAR(50),
    fexpense_num_tag VARCHAR(500)
);
CREATE TABLE t_rim_invoice_debinding_org (
    fid BIGINT,
    fpkid BIGINT PRIMARY KEY,
    fbasedataid BIGINT
);
COMMENT ON TABLE t_rim_invoice_debinding_org IS 'mulbasedata:rim_invoice_debinding.org->bos_org';
CREATE TABLE t_rim_invoice_debinding_e2 (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fserial_no2 VARCHAR(100),
    finvoice_type2 BIGINT,
    finvoice_code2 VARCHAR(20),
    finvoice_no2 VARCHAR(30),
    finvoice_date2 TIMESTAMP,
    ftotal_amount2 DECIMAL(23,2),
    fpassenger_name2 VARCHAR(100),
    fexpense_status2 VARCHAR(10),
    fstatus2 VARCHAR(10),
    fexpense_id2 VARCHAR(100),
    fexpense_num2 VARCHAR(100),
    fcreate_time2 VARCHAR(30),
    fview_invoice2 VARCHAR(50)
);
COMMENT ON TABLE t_rim_invoice_debinding_e2 IS 'entry:rim_invoice_debinding.entryentity2';
CREATE TABLE t_rim_inv_train (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    finvoice_date TIMESTAMP,
    fsequence_no VARCHAR(50),
    fpassenger_name VARCHAR(100),
    ftrain_num VARCHAR(20)
);
CREATE TABLE t_rim_inv_aircraft (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    finvoice_date TIMESTAMP,
    fcustomer_name VARCHAR(100),
    feticket_no VARCHAR(50),
    fprint_num VARCHAR(50)
);
CREATE TABLE t_rim_inv_road (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    finvoice_no VARCHAR(30),
    finvoice_date TIMESTAMP,
    fexit VARCHAR(100)
);
CREATE TABLE t_rim_inv_bus (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    fpassenger_name VARCHAR(100)
);
CREATE TABLE t_rim_inv_ship (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    fpassenger_name VARCHAR(100)
);
CREATE TABLE t_rim_inv_customs (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    fcustom_declaration_no VARCHAR(50)
);
CREATE TABLE t_rim_inv_tax_proof (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    ftax_paid_proof_no VARCHAR(50)
);
CREATE TABLE t_rim_inv_train_refund (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    fnumber VARCHAR(50)
);
CREATE TABLE t_rim_invoice_file (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    foriginal_filename VARCHAR(200),
    fpdf_url VARCHAR(500),
    fofd_url VARCHAR(500),
    fimage_url VARCHAR(500),
    fxml_url VARCHAR(500),
    ftax_pdf_url VARCHAR(500),
    ftax_ofd_url VARCHAR(500),
    ftax_xml_url VARCHAR(500),
    ffile_id VARCHAR(100) COMMENT '发票云文件id',
    fsnapshot_url VARCHAR(500) COMMENT '快照地址',
    fdown_status VARCHAR(10) COMMENT '下载状态|combo:0=待下载;1=已下载;2=下载失败'
);
CREATE TABLE t_rim_attach_relation (
    fid BIGINT PRIMARY KEY,
    fattach_id VARCHAR(50),
    frelation_id VARCHAR(100),
    frelation_type VARCHAR(10) COMMENT '关联类型|combo:3=发票'
);
CREATE TABLE t_rim_attach (
    fid BIGINT PRIMARY KEY,
    fattach_url VARCHAR(500),
    foriginal_name VARCHAR(200),
    ffile_extension VARCHAR(20),
    fattach_type VARCHAR(10)
);
CREATE TABLE t_rim_expense (
    fid BIGINT PRIMARY KEY,
    fexpense_id VARCHAR(100),
    fexpense_num VARCHAR(100)
);
CREATE TABLE t_rim_query_config (
    fid BIGINT PRIMARY KEY,
    fconfigtype VARCHAR(10),
    fbillstatus VARCHAR(10),
    fquerytype VARCHAR(50)
);
CREATE TABLE t_rim_query_config_entry (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fitemkey VARCHAR(100),
    fitemname VARCHAR(100),
    fshow BOOLEAN
);
COMMENT ON TABLE t_rim_query_config_entry IS 'entry:rim_query_config.entryentity';
CREATE TABLE t_rim_export_config (
    fid BIGINT PRIMARY KEY,
    fuser BIGINT,
    finvoice_type VARCHAR(20),
    ffields VARCHAR(2000)
);
CREATE TABLE t_rim_import_log (
    fid BIGINT PRIMARY KEY,
    fentity VARCHAR(100),
    ffile_name VARCHAR(200),
    fcreator BIGINT,
    fcreate_time TIMESTAMP,
    fstatus VARCHAR(10) COMMENT '状态|combo:1=引入中;2=已完成',
    ftotal INTEGER,
    fsuccess INTEGER,
    fmessage CLOB
);
CREATE TABLE t_bdm_einvoice_account (
    fid BIGINT PRIMARY KEY,
    ftaxno VARCHAR(50),
    fclientid VARCHAR(100),
    fcity VARCHAR(50)
);
CREATE TABLE t_rim_batch_deduct (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200)
);
CREATE TABLE t_rim_batch_deduct_org (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    ftaxpayer_org BIGINT REFERENCES t_bos_org(fid),
    ftaxpayer_name VARCHAR(200),
    ftaxpayer_tax_no VARCHAR(50),
    fconfirm_secret VARCHAR(100)
);
COMMENT ON TABLE t_rim_batch_deduct_org IS 'entry:rim_batch_deduct.userorg';
CREATE TABLE t_rim_auto_deduction_task (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200) COMMENT '名称|multilang',
    fcreateorg BIGINT REFERENCES t_bos_org(fid),
    fenable VARCHAR(1) DEFAULT '0',
    fdeductconfig VARCHAR(10) COMMENT '核算模式|combo:1=按税负率;2=按进项税额',
    fbegin_period_amount DECIMAL(23,2),
    finput_out_amount DECIMAL(23,2),
    fexit_return_taxamount DECIMAL(23,2),
    ftax_burden_rate DECIMAL(23,4),
    fcurrent_period_taxamount DECIMAL(23,2),
    fcurrent_period_amount DECIMAL(23,2),
    finput_taxamount DECIMAL(23,2),
    finvoicetype VARCHAR(200),
    finvoicetype000 BOOLEAN DEFAULT FALSE,
    finvoicetype1 BOOLEAN DEFAULT FALSE,
    finvoicetype3 BOOLEAN DEFAULT FALSE,
    finvoicetype4 BOOLEAN DEFAULT FALSE,
    frisk_level VARCHAR(200),
    frisk_level000 BOOLEAN DEFAULT FALSE,
    frisk_level1 BOOLEAN DEFAULT FALSE,
    frisk_level2 BOOLEAN DEFAULT FALSE
);
CREATE TABLE t_rim_auto_deduction_task_org (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    ftaxpayer_org BIGINT REFERENCES t_bos_org(fid),
    ftaxpayer_name VARCHAR(200),
    ftaxpayer_tax_no VARCHAR(50)
);
COMMENT ON TABLE t_rim_auto_deduction_task_org IS 'entry:rim_auto_deduction_task.userorg';
CREATE TABLE t_rim_deduct_edit (
    fid BIGINT PRIMARY KEY
);
CREATE TABLE t_rim_deduct_edit_entry (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fisselect VARCHAR(1) COMMENT '勾选操作|combo:0=撤销勾选;1=勾选',
    fserial_no VARCHAR(100),
    finvoice_type BIGINT COMMENT '发票类型',
    finvoice_code VARCHAR(20) COMMENT '发票代码',
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    felectronic_no VARCHAR(30) COMMENT '数电票号码',
    finvoice_date TIMESTAMP COMMENT '开票日期',
    fsaler_name VARCHAR(200) COMMENT '销方名称',
    fsaler_tax_no VARCHAR(50) COMMENT '销方税号',
    finvoice_amount DECIMAL(23,2) COMMENT '金额',
    ftotal_tax_amount DECIMAL(23,2) COMMENT '税额',
    fbuyer_tax_no VARCHAR(50) COMMENT '购方税号',
    fauthenticate_flag VARCHAR(10) COMMENT '勾选状态',
    forg BIGINT REFERENCES t_bos_org(fid),
    feffective_tax_amount DECIMAL(23,2) COMMENT '有效抵扣税额',
    fnot_deductible_type VARCHAR(10) COMMENT '不抵扣原因|combo:1=用于非应税项目;2=用于免税项目;3=用于集体福利或者个人消费;4=遭受非正常损失;5=其他'
);
COMMENT ON TABLE t_rim_deduct_edit_entry IS 'entry:rim_deduct_edit.entryentity';
CREATE TABLE t_rim_ready_select (
    fid BIGINT PRIMARY KEY
);
CREATE TABLE t_rim_ready_select_invoice (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fserial_no VARCHAR(100),
    finvoice_code VARCHAR(20) COMMENT '发票代码',
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    finvoice_date TIMESTAMP COMMENT '开票日期',
    fsaler_name VARCHAR(200) COMMENT '销方名称',
    ftotal_tax_amount DECIMAL(23,2) COMMENT '税额',
    fauthenticate_flag VARCHAR(10) COMMENT '勾选状态|combo:0=未勾选;1=已勾选;4=预勾选'
);
COMMENT ON TABLE t_rim_ready_select_invoice IS 'entry:rim_ready_select.invoice_entry';
CREATE TABLE t_rim_ready_select_customs (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fserial_no VARCHAR(100),
    finvoice_no VARCHAR(30) COMMENT '缴款书号码',
    finvoice_date TIMESTAMP COMMENT '填发日期',
    ftotal_tax_amount DECIMAL(23,2) COMMENT '税款金额'
);
COMMENT ON TABLE t_rim_ready_select_customs IS 'entry:rim_ready_select.customs_entry';
CREATE TABLE t_rim_ready_select_transport (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    fserial_no VARCHAR(100),
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    finvoice_date TIMESTAMP COMMENT '开票日期',
    ftotal_tax_amount DECIMAL(23,2) COMMENT '税额',
    ftransport_deduction VARCHAR(10) COMMENT '抵扣状态|combo:0=未抵扣;2=预抵扣'
);
COMMENT ON TABLE t_rim_ready_select_transport IS 'entry:rim_ready_select.transport_entry';
CREATE TABLE t_rim_his_sync_data (
    fid BIGINT PRIMARY KEY,
    fclientid VARCHAR(100),
    fexpenseid VARCHAR(100),
    fserialno VARCHAR(100),
    ftype VARCHAR(1) COMMENT '类型|combo:1=单据;2=发票',
    fstatus VARCHAR(1) COMMENT '状态|combo:0=待同步;1=已同步;2=同步失败',
    fcount INTEGER DEFAULT 0,
    fmodifydatefield TIMESTAMP
);
CREATE TABLE t_rim_his_sync_log (
    fid BIGINT PRIMARY KEY,
    fclientid VARCHAR(100),
    fdata_date VARCHAR(10),
    fstatus VARCHAR(1) COMMENT '状态|combo:0=失败;1=成功;2=待同步;3=同步中',
    fdeal_times INTEGER DEFAULT 0,
    fpage_no INTEGER DEFAULT 0,
    fstart_time TIMESTAMP,
    fend_time TIMESTAMP,
    fmsg VARCHAR(500)
);
CREATE TABLE t_bdm_enterprise_baseinfo (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200)
);
CREATE TABLE t_bdm_invoice_permission (
    fid BIGINT PRIMARY KEY,
    fepinfo BIGINT REFERENCES t_bdm_enterprise_baseinfo(fid),
    fauthstate VARCHAR(1),
    fservergroup VARCHAR(1)
);
CREATE TABLE t_rim_business_system (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200),
    fsecret_key VARCHAR(200)
);
CREATE TABLE t_rim_api_log (
    fid BIGINT PRIMARY KEY,
    finterface_code VARCHAR(100),
    fpath VARCHAR(200),
    frequest_data CLOB,
    fresponse_data CLOB,
    fstart_time TIMESTAMP,
    fcost_time BIGINT DEFAULT 0
);
CREATE TABLE t_rim_user (
    fid BIGINT PRIMARY KEY,
    fuser_id VARCHAR(100),
    fresource VARCHAR(50),
    fuser_type VARCHAR(20),
    fopenid VARCHAR(100),
    fname VARCHAR(100),
    fcreatetime TIMESTAMP
);
CREATE TABLE t_rim_expense_type (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200)
);
CREATE TABLE t_rim_batch_ready_select (
    fid BIGINT PRIMARY KEY,
    ftax_period TIMESTAMP COMMENT '税款所属期',
    fnot_deductible_type VARCHAR(10) COMMENT '不抵扣原因|combo:1=用于非应税项目;2=用于免税项目;3=用于集体福利或者个人消费;4=遭受非正常损失;5=其他'
);
CREATE TABLE t_rim_tax_blacklist (
    fid BIGINT PRIMARY KEY,
    ftax_no VARCHAR(50),
    fname VARCHAR(200),
    freason VARCHAR(500),
    fupdate_date TIMESTAMP
);
CREATE TABLE t_rim_notify_log_detail (
    fid BIGINT PRIMARY KEY,
    fparam CLOB,
    fpost_data TIMESTAMP COMMENT '通知时间',
    ferror_info VARCHAR(500)
);
CREATE TABLE t_rim_history_data (
    fid BIGINT PRIMARY KEY,
    fclient_id VARCHAR(100) COMMENT '发票云客户端',
    forg BIGINT REFERENCES t_bos_org(fid)
);
CREATE TABLE t_rim_down_init (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    forg BIGINT REFERENCES t_bos_org(fid),
    fusestate BOOLEAN DEFAULT FALSE,
    fmodifydate TIMESTAMP,
    fbegin TIMESTAMP,
    fdown_frequency VARCHAR(100),
    foutput_download VARCHAR(100) COMMENT '下载类型|combo:1=进项发票;2=销项发票;3=进项状态更新',
    finvoice_type VARCHAR(500) COMMENT '发票类型（发票云类型，逗号分隔）',
    fis_check VARCHAR(10) COMMENT '进项状态更新是否查验|combo:0=否;1=是'
);
CREATE TABLE t_rim_down_init_userorg (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INTEGER,
    ftaxpayer_org BIGINT REFERENCES t_bos_org(fid),
    ftaxpayer_name VARCHAR(200),
    ftaxpayer_tax_no VARCHAR(50),
    fauthtype VARCHAR(10) COMMENT '认证类型|combo:2=证书;4=新电子税务局;5=乐企',
    ferrmsg VARCHAR(500)
);
COMMENT ON TABLE t_rim_down_init_userorg IS 'entry:rim_down_init.userorg';
CREATE TABLE t_rim_leqi_test (
    fid BIGINT PRIMARY KEY,
    fservice VARCHAR(100) COMMENT '接口|combo:lq_purpose_query=发票用途查询',
    flargetextfield_tag CLOB
);
CREATE TABLE t_rim_tax_invoice_import (
    fid BIGINT PRIMARY KEY,
    forg BIGINT REFERENCES t_bos_org(fid),
    ftax_period TIMESTAMP COMMENT '税期',
    ffilepath VARCHAR(500),
    ffilename VARCHAR(200)
);
