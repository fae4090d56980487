-- Stand-in for the platform's own tables that the jobs read (entity x = table t_x, field y = column fy).
CREATE TABLE t_bos_org (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200) COMMENT '名称',
    fparent BIGINT REFERENCES t_bos_org(fid),
    fenable VARCHAR(1) DEFAULT '1'
);

CREATE TABLE t_bos_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100) COMMENT '姓名',
    fphone VARCHAR(50),
    femail VARCHAR(100),
    fis_admin BOOLEAN DEFAULT FALSE
);

-- Granted permission items: forg 0 = every org; '*' as entity or item = all of them.
CREATE TABLE t_bos_perm_grant (
    fid BIGINT PRIMARY KEY,
    fuser BIGINT,
    forg BIGINT DEFAULT 0,
    fentity VARCHAR(100),
    fperm_item VARCHAR(100)
);

CREATE TABLE t_bd_supplier (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(200) COMMENT '名称',
    fcreateorg BIGINT REFERENCES t_bos_org(fid),
    fenable VARCHAR(1) DEFAULT '1'
);

-- Bill matching (billmatch): currencies and saved list filter schemes (rows as JSON).
CREATE TABLE t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100) COMMENT '名称');
CREATE TABLE t_bos_filter_scheme (fid BIGINT PRIMARY KEY, fform_id VARCHAR(100), fuser BIGINT, fis_default BOOLEAN, fscheme CLOB);
-- Finance cloud vouchers read by DispatchServiceHelper (fi/ai DapQueryDataService) and UpdateVouchService.
CREATE TABLE t_gl_voucher (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100) COMMENT '凭证号');
CREATE TABLE t_ai_bizvoucher (
    fid BIGINT PRIMARY KEY,
    fsourcebill VARCHAR(100) COMMENT '来源单据实体',
    fsourcebillid BIGINT COMMENT '来源单据id',
    fglvoucherid BIGINT COMMENT '总账凭证id',
    fbizdate TIMESTAMP COMMENT '业务日期',
    fbookeddate TIMESTAMP COMMENT '记账日期'
);
