-- Tables of the invoice-receiving module's entities: entity x = table t_x, field y = column fy, id = fid.
-- A column referencing another table's fid is a base-data field. Table comment 'entry:<entity>.<key>'
-- marks an entry (fid = parent, fentryid = row, fseq = order); 'mulbasedata:<entity>.<key>-><entity>'
-- a multi-select reference (fid, fpkid, fbasedataid). Column comment 'caption|combo:v=text;...' gives
-- drop-down captions, 'caption|multilang' a multi-language text.

-- Settings
CREATE TABLE t_rim_config (fid BIGINT PRIMARY KEY, ftype VARCHAR(100), fkey VARCHAR(100), fvalue VARCHAR(2000));
CREATE TABLE t_imc_config (fid BIGINT PRIMARY KEY, fgroup VARCHAR(100), fkey VARCHAR(100), fvalue VARCHAR(2000));
CREATE TABLE t_rim_cache (fkey VARCHAR(500) PRIMARY KEY, fvalue CLOB, fexpire_time TIMESTAMP);

-- Invoices and their expense relations
CREATE TABLE t_rim_invoice (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100) COMMENT '发票流水号',
    finvoice_code VARCHAR(20) COMMENT '发票代码',
    finvoice_no VARCHAR(30) COMMENT '发票号码',
    foriginal_state VARCHAR(10) COMMENT '签收状态|combo:0=未签收;1=已签收'
);
CREATE TABLE t_rim_expense_relation (
    fid BIGINT PRIMARY KEY,
    fexpense_id VARCHAR(100),
    fexpense_num VARCHAR(100),
    fserial_no VARCHAR(100)
);

-- Bill matching rules and stock-in bills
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
    fabs_num DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_rim_field_setting (fid BIGINT PRIMARY KEY);
CREATE TABLE t_rim_field_setting_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fkey VARCHAR(100), fname VARCHAR(200));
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
    fmatch_degree DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE t_rim_instock_bill_item (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    funiqueid VARCHAR(100),
    fmaterial_seq DECIMAL(23,10) DEFAULT 0,
    funit_text VARCHAR(50),
    fnum DECIMAL(23,10) DEFAULT 0,
    funit_price DECIMAL(23,10) DEFAULT 0,
    fmaterial_name VARCHAR(200),
    forder_seq DECIMAL(23,10) DEFAULT 0,
    forderno VARCHAR(100),
    famount DECIMAL(23,2) DEFAULT 0,
    fline_match_status VARCHAR(10)
);
COMMENT ON TABLE t_rim_instock_bill_item IS 'entry:rim_instock_bill.items';

-- Temporary files and the download center
CREATE TABLE t_rim_temp_file (fid BIGINT PRIMARY KEY, fpath VARCHAR(500), ffilename VARCHAR(200), fcreatetime TIMESTAMP);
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
CREATE TABLE t_bdm_download_center_detail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fserial_no VARCHAR(100), fdeal_result VARCHAR(10));
COMMENT ON TABLE t_bdm_download_center_detail IS 'entry:bdm_download_center.invoice_detail';

-- Logs and temporary data that the clean-up job removes after their retention
CREATE TABLE t_rim_recognition_result (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_check_result (fid BIGINT PRIMARY KEY, fcheck_time TIMESTAMP);
CREATE TABLE t_rim_down_account (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_invoice_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_down_input (fid BIGINT PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE t_rim_down_apply_log (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_leqi_purpose (fid BIGINT PRIMARY KEY, fhandle_status VARCHAR(10), fcreatetime TIMESTAMP);
CREATE TABLE t_rim_select_account (fid BIGINT PRIMARY KEY, fhandle_status VARCHAR(10), fcreate_time TIMESTAMP);
CREATE TABLE t_rim_select_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_down_log (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_expense_df_log (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);
CREATE TABLE t_rim_async_recog_task (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_fpzs_temp_list (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP);
CREATE TABLE t_rim_check_record (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP);

-- ===== deduction (issues 9, 11): taxpayer channels and 数电 accounts, tax operation logs and their invoice ledger,
-- ===== batch and automatic deduction configs, the invoice fields deduction writes
CREATE TABLE IF NOT EXISTS t_rim_enterprise (fid BIGINT PRIMARY KEY, forg BIGINT REFERENCES t_bos_org(fid), ftax_no VARCHAR(50),
    fname VARCHAR(200), ftaxpayer_type VARCHAR(1) DEFAULT '1', fdk_type VARCHAR(10));
ALTER TABLE t_rim_enterprise ADD COLUMN IF NOT EXISTS fdown_dk_type VARCHAR(10) COMMENT '下载通道';
ALTER TABLE t_rim_enterprise ADD COLUMN IF NOT EXISTS fskssq VARCHAR(6) COMMENT '当前税款所属期';
ALTER TABLE t_rim_enterprise ADD COLUMN IF NOT EXISTS ftax_status VARCHAR(10) COMMENT '纳税人状态|combo:1=正常;2=非正常;3=注销';
CREATE TABLE IF NOT EXISTS t_bdm_einvoice_account (fid BIGINT PRIMARY KEY, ftaxno VARCHAR(50), fclientid VARCHAR(100), fcity VARCHAR(50));
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fbatch_no VARCHAR(100);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS ftask_no VARCHAR(100);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fselect_type VARCHAR(10) COMMENT '业务类型|combo:1=同步勾选;2=异步勾选;6=批量抵扣;7=入账;8=农产品处理';
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS foperate_type VARCHAR(10) COMMENT '操作类型|combo:1=勾选;2=撤销勾选;9=批量抵扣';
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fselect_opera_type VARCHAR(10);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fdeductible_mode VARCHAR(10);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fhandle_status VARCHAR(10) COMMENT '处理状态|combo:1=处理成功;2=处理失败;3=处理中';
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS ftotal_num INT DEFAULT 0;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fsuccess_num INT DEFAULT 0;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS ffail_num INT DEFAULT 0;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS ftax_period TIMESTAMP;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fstatistics_status VARCHAR(10) COMMENT '统计状态';
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fresult_json_tag CLOB;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fdescription VARCHAR(4000);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fupdate_time TIMESTAMP;
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fbill_type VARCHAR(10);
ALTER TABLE t_rim_select_log ADD COLUMN IF NOT EXISTS fcreater BIGINT REFERENCES t_bos_user(fid);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS fbatch_no VARCHAR(100);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS fserial_no VARCHAR(100);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS finvoice_type BIGINT;
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS feffective_tax_amount DECIMAL(23,2);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS fnot_deductible_type VARCHAR(10);
ALTER TABLE t_rim_select_account ADD COLUMN IF NOT EXISTS fdescription VARCHAR(500);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_type BIGINT;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_date TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fbuyer_tax_no VARCHAR(50);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftotal_tax_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS feffective_tax_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fauthenticate_flag VARCHAR(10) DEFAULT '0';
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fdeduction_purpose VARCHAR(10);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fnot_deductible_type VARCHAR(10);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftax_period TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fselect_time TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fagric_handle_status VARCHAR(10);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftransport_deduction VARCHAR(10);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS fserial_no VARCHAR(100);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS ftax_no VARCHAR(50);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS forg BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS foperate_type VARCHAR(10);
ALTER TABLE t_rim_leqi_purpose ADD COLUMN IF NOT EXISTS fmodifytime TIMESTAMP;
CREATE TABLE t_rim_batch_deduct (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200));
CREATE TABLE t_rim_batch_deduct_org (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftaxpayer_org BIGINT REFERENCES t_bos_org(fid),
    ftaxpayer_name VARCHAR(200), ftaxpayer_tax_no VARCHAR(50), fconfirm_secret VARCHAR(100));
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
CREATE TABLE t_rim_auto_deduction_task_org (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, ftaxpayer_org BIGINT REFERENCES t_bos_org(fid),
    ftaxpayer_name VARCHAR(200), ftaxpayer_tax_no VARCHAR(50));
COMMENT ON TABLE t_rim_auto_deduction_task_org IS 'entry:rim_auto_deduction_task.userorg';
