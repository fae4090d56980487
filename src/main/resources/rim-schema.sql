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

-- Bill matching (billmatch): invoices' match fields, invoice detail sub-tables, rules' suppliers and stock-in
-- range, match relations and match task logs
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fsaler_name VARCHAR(200);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fsaler_tax_no VARCHAR(50);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fbuyer_name VARCHAR(200);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fbuyer_tax_no VARCHAR(50);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_type BIGINT;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS finvoice_date TIMESTAMP;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftotal_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS ftotal_tax_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fremark VARCHAR(500);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fexpense_status VARCHAR(10);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS forg_id BIGINT REFERENCES t_bos_org(fid);
ALTER TABLE t_rim_invoice ADD COLUMN IF NOT EXISTS fmatch_status VARCHAR(10) DEFAULT '1' COMMENT '匹配状态|combo:1=未匹配;2=匹配中;3=已匹配;4=已撤销;5=匹配失败;6=修改为未匹配;7=已确认';
CREATE TABLE IF NOT EXISTS t_rim_inv_special (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_rim_inv_special_item (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT);
COMMENT ON TABLE t_rim_inv_special_item IS 'entry:rim_inv_special.items';
CREATE TABLE IF NOT EXISTS t_rim_inv_ordinary (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_rim_inv_ordinary_item (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT);
COMMENT ON TABLE t_rim_inv_ordinary_item IS 'entry:rim_inv_ordinary.items';
CREATE TABLE IF NOT EXISTS t_rim_inv_electric (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_rim_inv_electric_item (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT);
COMMENT ON TABLE t_rim_inv_electric_item IS 'entry:rim_inv_electric.items';
ALTER TABLE t_rim_inv_special ADD COLUMN IF NOT EXISTS fserial_no VARCHAR(100);
ALTER TABLE t_rim_inv_special ADD COLUMN IF NOT EXISTS ftenant_no VARCHAR(50);
ALTER TABLE t_rim_inv_special ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_inv_special ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_inv_ordinary ADD COLUMN IF NOT EXISTS fserial_no VARCHAR(100);
ALTER TABLE t_rim_inv_ordinary ADD COLUMN IF NOT EXISTS ftenant_no VARCHAR(50);
ALTER TABLE t_rim_inv_ordinary ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_inv_ordinary ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_inv_electric ADD COLUMN IF NOT EXISTS fserial_no VARCHAR(100);
ALTER TABLE t_rim_inv_electric ADD COLUMN IF NOT EXISTS ftenant_no VARCHAR(50);
ALTER TABLE t_rim_inv_electric ADD COLUMN IF NOT EXISTS finvoice_code VARCHAR(20);
ALTER TABLE t_rim_inv_electric ADD COLUMN IF NOT EXISTS finvoice_no VARCHAR(30);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fgoods_name VARCHAR(200);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fgoods_code VARCHAR(50);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fspec_model VARCHAR(100);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS funit VARCHAR(50);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fnum DECIMAL(23,10);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS funit_price DECIMAL(23,10);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fdetail_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS ftax_rate DECIMAL(23,4);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS ftax_amount DECIMAL(23,2);
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行';
ALTER TABLE t_rim_inv_special_item ADD COLUMN IF NOT EXISTS fline_match_status VARCHAR(10) DEFAULT '1';
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fgoods_name VARCHAR(200);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fgoods_code VARCHAR(50);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fspec_model VARCHAR(100);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS funit VARCHAR(50);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fnum DECIMAL(23,10);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS funit_price DECIMAL(23,10);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fdetail_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS ftax_rate DECIMAL(23,4);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS ftax_amount DECIMAL(23,2);
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行';
ALTER TABLE t_rim_inv_ordinary_item ADD COLUMN IF NOT EXISTS fline_match_status VARCHAR(10) DEFAULT '1';
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fgoods_name VARCHAR(200);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fgoods_code VARCHAR(50);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fspec_model VARCHAR(100);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS funit VARCHAR(50);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fnum DECIMAL(23,10);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS funit_price DECIMAL(23,10);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fdetail_amount DECIMAL(23,2) DEFAULT 0;
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS ftax_rate DECIMAL(23,4);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS ftax_amount DECIMAL(23,2);
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fdiscount_type VARCHAR(1) COMMENT '折扣类型|combo:0=正常行;1=折扣行;2=被折扣行';
ALTER TABLE t_rim_inv_electric_item ADD COLUMN IF NOT EXISTS fline_match_status VARCHAR(10) DEFAULT '1';
ALTER TABLE t_rim_bill_match_rule ADD COLUMN IF NOT EXISTS fstore_date VARCHAR(10) COMMENT '入库日期范围';
ALTER TABLE t_rim_bill_match_rule ADD COLUMN IF NOT EXISTS fstore_start_date TIMESTAMP;
ALTER TABLE t_rim_bill_match_rule ADD COLUMN IF NOT EXISTS fstore_end_date TIMESTAMP;
CREATE TABLE t_rim_bill_match_rule_supplier (fid BIGINT, fpkid BIGINT PRIMARY KEY, fbasedataid BIGINT REFERENCES t_bd_supplier(fid));
COMMENT ON TABLE t_rim_bill_match_rule_supplier IS 'mulbasedata:rim_bill_match_rule.suppliers->bd_supplier';
ALTER TABLE t_rim_instock_bill ADD COLUMN IF NOT EXISTS fsupplier_location VARCHAR(200);
ALTER TABLE t_rim_instock_bill ADD COLUMN IF NOT EXISTS fcurrencyid BIGINT;
ALTER TABLE t_rim_instock_bill_item ADD COLUMN IF NOT EXISTS fmaterial_no VARCHAR(100);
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
