/*
 * Stores and removes file attachments for data records, and manages a per-user dictionary of
 * opinion texts. Uploads first exist in fileDir as temporary files named "smartcms_" plus the last
 * segment of the Url. addAttachment inserts rows using subclass SQL and optionally copies the
 * content into a BLOB through the subclass. It then renames or deletes the temporary files. Reads
 * and deletes share the storageTable name, the inherited connection and the SeqId filter built by
 * parseSeqIds and seqIdCondition. The opinion dictionary methods are static and open and close
 * their own connection.
 */
package net.gartania.engine.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.common.Tools;
import net.gartania.engine.eo.Attachment;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public abstract class AppDataManager extends A_DbManager{
  /**
   * The storage modes are bit flags: FILE is 1, BLOB is 2, and ALL (3) sets both bits.
   */
  protected static final int ADD_METHOD_FILE = 1;//写文件方式
  protected static final int ADD_METHOD_BLOB = 1<<1;//写数据库方式,用BLOB
  protected static final int ADD_METHOD_ALL = 3;//写文件和写数据库方式
  /**
   * This is per-instance state. A positive addMethod passed to addAttachment overwrites it, and
   * that value stays in effect for later calls that pass 0.
   */
  private int add_Method = ADD_METHOD_FILE;
  /**
   * This is the attachment table used by every query and insert on this instance.
   */
  protected String storageTable = "Attachment_User";

  public AppDataManager() {

  }

  public static AppDataManager getInstance(){
	  return getInstance(null);
  }
  public static AppDataManager getInstance(String db_Type){
	    AppDataManager adm=null;
	    String pkName=db_Type;
	    try{
	      if(pkName==null)pkName=A_DbManager.DEFAULT_DATABASE;
	      adm=(AppDataManager)Class.forName("net.gartania.engine.manager." + pkName + ".AppDataManager").newInstance();
	    }catch(Exception ex){
	      ex.printStackTrace();
	    }
	    return adm;
  }
  /**
   * 可以改变系统默认的存储表
   * @param storageTab String
   */
  public void setTableName(String storageTab) {
    // A blank name is ignored, so the current table stays in effect.
    if(!StringTools.isBlankStr(storageTab))
      this.storageTable = storageTab;
  }

  /**
   * Rows matching id, tableId and the optional SeqId list are deleted, and then the matching
   * physical files in fileDir are deleted.
   */
  public void deleteAttachment(int id,int tableId,String seqIds,String fileDir) throws Exception {
    Attachment[] atts=null;
    PreparedStatement smt=null;
    String newPath=fileDir;
    int pos=-1;
    int[] seqIdValues=parseSeqIds(seqIds);
    // The SeqId values become bind placeholders. Their order must match the setInt loop below.
    String sql="delete from "+storageTable+" where Id="+id+" and TableId="+tableId+seqIdCondition(seqIdValues);
    //先取出所有文件名称
    atts=getAttachment(id,tableId,seqIds);
    if(atts==null) return ;
    try{
      smt=conn.prepareStatement(sql);
      for(int k=0;k<seqIdValues.length;k++) smt.setInt(k+1,seqIdValues[k]);
      smt.execute();
      if(!newPath.endsWith(File.separator))newPath+=File.separator;
      for(int i=0;i<atts.length;i++){
        //删除物理文件
        pos=atts[i].getUrl().lastIndexOf("/");
        if(pos!=-1){
          File file=new File(newPath+atts[i].getUrl().substring(pos+1));
          if(file.exists())
            file.delete();
        }
      }
    }catch(Exception ex){
      throw ex;
    }finally{
      ConnectionManager.close(smt);
    }
  }

  /**
   * A comma-separated id list becomes an int array. For example, " 3, 5" gives [3,5], and blank
   * input gives an empty array. A non-numeric part throws NumberFormatException.
   */
  private static int[] parseSeqIds(String seqIds){
    if(StringTools.isBlankStr(seqIds)) return new int[0];
    String[] parts=seqIds.split(",");
    int[] values=new int[parts.length];
    for(int i=0;i<parts.length;i++) values[i]=Integer.parseInt(parts[i].trim());
    return values;
  }

  /**
   * This builds a SeqId filter with one placeholder per value. An empty array gives "" (all
   * SeqIds), [3] gives " and SeqId=?", and [3,5] gives " and SeqId in(?,?)".
   */
  private static String seqIdCondition(int[] seqIdValues){
    if(seqIdValues.length==0) return "";
    if(seqIdValues.length==1) return " and SeqId=?";
    StringBuffer sb=new StringBuffer(" and SeqId in(");
    for(int i=0;i<seqIdValues.length;i++){
      if(i>0) sb.append(",");
      sb.append("?");
    }
    return sb.append(")").toString();
  }

  /**
   * 添加附件记录SQL语句,该SQL不包含将文件内容保存同数据库的处理
   * @return String
   */
  protected abstract String getAddAttachmentSql();


  /**
   * 查询文件blob流
   * @param id String
   * @param tId String
   * @param seqId String
   * @return ResultSet
   */
  public ResultSet getBlobContent(String id,String tId,String seqId) {
      // The result set is returned open for the caller to read FileName, ContentType and Content.
      // Any failure, including non-numeric ids, is printed and yields null.
      PreparedStatement smt = null;
      ResultSet rs = null;
      try {
    	  Tools.checkKeyword(id);
    	  Tools.checkKeyword(tId);
    	  Tools.checkKeyword(seqId);
          String sql =
                "select FileName, ContentType,Content from "+storageTable+" where Id=? and TableId=? and SeqId=?";
          smt = conn.prepareStatement(sql);
          smt.setInt(1, Integer.parseInt(id.trim()));
          smt.setInt(2, Integer.parseInt(tId.trim()));
          smt.setInt(3, Integer.parseInt(seqId.trim()));
          rs = smt.executeQuery();
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return rs;
  }
  public Attachment[] getAttachment(int id,int tableId) throws Exception {
    return getAttachment(id,tableId,null);
  }

  /**
   * Rows are returned ordered by SeqId. When no rows match, the result is null rather than an
   * empty array, and callers such as deleteAttachment test for that.
   */
  public Attachment[] getAttachment(int id,int tableId,String seqIds) throws Exception {
    ArrayList fileList=new ArrayList();
    PreparedStatement smt=null;
    ResultSet rs=null;
    Attachment[] atta=null;
    Attachment attachment;
    try{
    	// Only seqIds goes through Tools.checkKeyword here, and it is checked before parsing.
    	Tools.checkKeyword(seqIds);
    	int[] seqIdValues=parseSeqIds(seqIds);
    	String sql="select * from "+storageTable+" where Id="+id+" and TableId="+tableId;
        sql+=seqIdCondition(seqIdValues);
    	sql+=" order by SeqId";
      smt=conn.prepareStatement(sql);
      for(int k=0;k<seqIdValues.length;k++) smt.setInt(k+1,seqIdValues[k]);
      rs=smt.executeQuery();
      while(rs.next()){
        attachment=new Attachment();
        attachment.setId(rs.getInt("Id"));
        attachment.setTableId(rs.getInt("tableId"));
        attachment.setSeqId(rs.getInt("SeqId"));
        attachment.setFileName(rs.getString("FileName"));
        attachment.setUrl(rs.getString("Url"));
        attachment.setContentType(rs.getString("ContentType"));
        attachment.setSize(rs.getInt("FSize"));
        attachment.setRedact(rs.getString("Redact"));
        attachment.setSubmitTime(StringTools.dateToString(rs.getDate("SubmitTime")));
        fileList.add(attachment);
      }
    }catch(Exception ex){
      throw ex;
    }finally{
        ConnectionManager.close(rs);
        ConnectionManager.close(smt);
    }
    if(fileList.size()>0){
      atta=new Attachment[fileList.size()];
      atta=(Attachment[])fileList.toArray(atta);
    }
    return atta;
  }
  /**
   * 取数据记录上附加的文件数
   * @param id int
   * @param tableId int
   * @return int
   * @throws Exception
   */
  public int getAttachmentCount(int id,int tableId) throws Exception {
    // This counts every SeqId for the record and ignores any SeqId filter.
    int count=0;
    Statement smt=null;
    ResultSet rs=null;
    String sql="select count(*) from "+storageTable+" where Id="+id+" and TableId="+tableId;
    Attachment[] atta=null;
    try{
      smt=conn.createStatement();
      rs=smt.executeQuery(sql);
      if(rs.next()){
        count=rs.getInt(1);
      }
    }catch(Exception ex){
      throw ex;
    }finally{
        ConnectionManager.close(rs);
        ConnectionManager.close(smt);
    }
    return count;
  }
  /**
   * 将文件的二进制内容写入到数据库表中
   * @param atta Attachment[]
   * @param fileDir String
   * @throws Exception
   */
  protected abstract void addFileContentToBlob(Attachment[] atta,String fileDir) throws Exception;
  /**
   * 给某一记录增加一个或多个文件，
   * 本方法将根据记录决定是否将这些文件的二进制内容写入到数据库表中
   *
   * @param atta  Attachment
   * @throws Exception
   */
  public void addAttachment(Attachment[] atta,String fileDir) throws Exception {
	  // Passing 0 keeps whatever add_Method this instance currently holds.
	  addAttachment(atta,fileDir,0);
  }
  
  /**
   * 给某一记录增加一个或多个文件，
   * 本方法将根据记录决定是否将这些文件的二进制内容写入到数据库表中
   * 且根据触传的方式决定是否需要将把临时文件转正
   * 写BLOB或多文件且连接为自动提交时，本方法自动开启事务处理!
   * @param atta  Attachment
   * @param fileDir String 文件目录
   * @param addMethod int 添加方式
   * @throws Exception
   */
  public void addAttachment(Attachment[] atta,String fileDir,int addMethod ) throws
      Exception {
	 PreparedStatement ps=null;
	 String sql=null,fileName=null,newPath=fileDir;
	 int i=0,pos=-1;
	 boolean isNeedTrans=false;
	 // The directory is checked before the null test, so a missing directory throws even when atta
	 // is null.
	 if(!new File(fileDir).exists())
	      throw new Exception("文件目录["+fileDir+"]不存在");
	    
	 if(atta==null) return ;
	 if(!newPath.endsWith(File.separator))newPath=newPath+File.separator;
	 if(addMethod>0){//外部参数进行修改
		 this.add_Method = addMethod;
	 }	   
	 // A local transaction is opened only for BLOB mode or for more than one attachment, and only
	 // when the connection is auto-committing. Otherwise the caller's transaction state is left
	 // untouched.
	 if(((this.add_Method&ADD_METHOD_BLOB)==ADD_METHOD_BLOB
	  || atta.length>1) 
	  && this.conn.getAutoCommit()){
		 isNeedTrans=true;
	 }
	 try{	   
	    if(isNeedTrans) ConnectionManager.setAutoCommit(conn,false);
	    //生成数据库信息
		sql=this.getAddAttachmentSql();
		ps=this.conn.prepareStatement(sql);
	    // An attachment gets a row only if it has a file name, a Url and an existing "smartcms_"
	    // temporary file. Other attachments are skipped without error.
	    for(i=0;i<atta.length;i++){
		  if(!StringTools.isBlankStr(atta[i].getFileName())
		    && !StringTools.isBlankStr(atta[i].getUrl())
		    && isFileExist(atta[i],fileDir)){
		    ps.setInt(1,atta[i].getId());
		    ps.setInt(2,atta[i].getTableId());
		    ps.setString(3,atta[i].getFileName());
		    ps.setString(4,atta[i].getUrl());
		    ps.setString(5,atta[i].getContentType());
		    ps.setInt(6,atta[i].getSize());
		    ps.setString(7,atta[i].getRedact());
		    // Parameters 8 and 9 repeat Id and TableId, so the SQL from getAddAttachmentSql must
		    // contain nine placeholders in this order.
		    ps.setInt(8,atta[i].getId());
		    ps.setInt(9,atta[i].getTableId());
		    ps.execute();
		  }
      }
        // BLOB content is written after all rows are inserted, so the subclass can locate the rows
        // it fills.
        if((this.add_Method&ADD_METHOD_BLOB)==ADD_METHOD_BLOB){//写BLOB字段
    	 this.addFileContentToBlob(atta,fileDir);
      }
    
     // For each Url, for example ".../up/b.doc", the temporary file "smartcms_b.doc" is handled.
     // In BLOB-only mode (add_Method 2), it is deleted because the content now lives in the
     // database. Otherwise it is renamed to "b.doc".
     for(i=0;i<atta.length;i++){
       
       //处理带前缀的临时文件
         pos=-1;
         fileName=null;
         if(!StringTools.isBlankStr(atta[i].getUrl())){
           pos=atta[i].getUrl().lastIndexOf("/");
           if(pos!=-1){
             fileName=atta[i].getUrl().substring(pos+1);
             //转原来位置
             File oriFile=new File(newPath+"smartcms"+"_"+fileName);
             if(oriFile.exists()){
            	 if((this.add_Method&ADD_METHOD_FILE)!=ADD_METHOD_FILE){//删除
            		 oriFile.delete();
            	 }else{//改名
            		 //去掉前缀
			         File newFile=new File(newPath+fileName);
			         oriFile.renameTo(newFile);
            	 }
             }
         }
       }
     }
     // The commit happens only when this method opened the transaction. A caller-managed
     // transaction is committed by the caller.
     if(isNeedTrans) ConnectionManager.commit(this.conn);
   }catch(Exception ex){
	   if(isNeedTrans) ConnectionManager.rollback(this.conn);
	      throw ex;
   }finally{
	   ConnectionManager.close(ps);
       // Auto-commit is switched back on only if this method turned it off, which restores the
       // state found on entry.
       if(isNeedTrans) ConnectionManager.setAutoCommit(conn,true);
   }
  }
  /**
   * This checks for the "smartcms_" temporary file in fileDir, not the final file. It returns
   * false for a null attachment or a Url without "/", and throws if the directory is missing.
   */
  private boolean isFileExist(Attachment atta,String fileDir) throws Exception {
	    String newPath=fileDir;
	    String fileName=null;
	    File file=null;
	    int pos=-1;
	    boolean bExist = false;
	    
	    if(!new File(fileDir).exists())
	      throw new Exception("文件目录["+fileDir+"]不存在");
	    if(atta==null) return bExist;
        if(!newPath.endsWith(File.separator))newPath=newPath+File.separator;
        pos=atta.getUrl().lastIndexOf("/");
        if(pos==-1) return bExist;
        fileName=atta.getUrl().substring(pos+1);
        file=new File(newPath+"smartcms"+"_"+fileName);
        bExist=file.exists();
        file=null;
        newPath=null;
        fileName=null;
        return bExist;
  }  
  /**
   * 读取文件的二进制内容
   * @param atta Attachment
   * @param fileDir String
   * @return InputStream
   * @throws Exception
   */
  protected InputStream getContent(Attachment atta,String fileDir) throws Exception{   
	    // On success, this returns an open FileInputStream on the temporary "smartcms_" file that
	    // the caller must close. It returns null when the attachment, the "/" in the Url or the
	    // file itself is missing.
	    InputStream inputStream=null;
	    String newPath=fileDir;
	    int pos=-1;
	    if(!new File(fileDir).exists())
	      throw new Exception("文件目录["+fileDir+"]不存在");
	    if(atta==null) return null;
        if(!newPath.endsWith(File.separator))newPath=newPath+File.separator;
        pos=atta.getUrl().lastIndexOf("/");
        if(pos==-1) return null;
        String fileName=atta.getUrl().substring(pos+1);
        if(!isFileExist( atta,fileDir)) return null;
        inputStream=new FileInputStream(newPath+"smartcms"+"_"+fileName);  
        return inputStream;
  } 
  public static ArrayList getOpinionDic(Operator operator) {
	  return getOpinionDic(operator,null);
  }

  /**
   * This returns String arrays of {Guid, Content, ProcessId}. The list holds public entries
   * (UserId null) and the operator's own entries for ProcessId 0, plus those for processId when it
   * is an integer. Errors are printed and whatever has been collected so far is returned.
   */
  public static ArrayList getOpinionDic(Operator operator,String processId) {
    ArrayList list=new ArrayList();
    Connection _conn=null;
    ResultSet rs=null;
    if(operator==null) return list;
    try{
      _conn=ConnectionManager.getInstance().getConnection();
      StringBuffer sql=new StringBuffer();
      sql.append("select * from OpinionDic_sys where UserId is Null and ProcessId=0");
      sql.append(" union select * from OpinionDic_sys where UserId=? and ProcessId=0");
      // The process clauses and the second user placeholder are added together, so the count of
      // bound parameters always matches the SQL.
      if(StringTools.isInteger(processId)){       
        sql.append(" union select * from OpinionDic_sys where UserId is Null and ProcessId="+processId);
        sql.append(" union select * from OpinionDic_sys where UserId=? and ProcessId="+processId);  
      }     
      PreparedStatement ps=_conn.prepareStatement(sql.toString());
      ps.setString(1,operator.getUserId());
      if(StringTools.isInteger(processId)) ps.setString(2,operator.getUserId());
      rs=ps.executeQuery();
      while(rs.next()){
    	//public? 
    	if(rs.getString("UserId")==null){
            // In this branch UserId is null, so the ternary always yields null and public entries
            // carry no Guid.
            list.add(new String[]{
                    rs.getString("UserId")==null?null:rs.getString("Guid"),
                    rs.getString("Content"),
                    rs.getInt("ProcessId")+""});
    	}else{//private
            list.add(new String[]{
                     rs.getString("Guid"),
                     rs.getString("Content"),
                     rs.getInt("ProcessId")+""});
    	}
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(_conn);
    }
    return list;
  }

  public static void deleteOpinionDic(Operator operator,String guid) {
    Connection _conn=null;
    String sql=null;
    PreparedStatement ps=null;
    try{
      _conn=ConnectionManager.getInstance().getConnection();
      // The UserId condition limits deletion to the operator's own entries. Public rows with a
      // null UserId never match.
      sql="delete from OpinionDic_sys where guid=? and UserId=?";
      ps=_conn.prepareStatement(sql);
      ps.setString(1,guid);
      ps.setString(2,operator.getUserId());
      ps.execute();
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(_conn);
    }
  }

  public static void addOpinionDic(Operator operator,String content){
	  addOpinionDic(operator,content,null,null);
  }
  public static void addOpinionDic(Operator operator,String content,String processId,String lc) {
    Connection _conn=null;
    PreparedStatement ps=null;
    if(operator==null)return;
    try{
      _conn=ConnectionManager.getInstance().getConnection();
      ps=_conn.prepareStatement("Insert into OpinionDic_sys (Guid,Content,UserId, ProcessId) values(?,?,?,?)");
      ps.setString(1,new GUID().toString());
      ps.setString(2,content);
      ps.setString(3,operator.getUserId());
      // The entry is tied to the process only when lc is "1" and processId is an integer.
      // Otherwise ProcessId 0 stores it as a general entry.
      if("1".equals(lc)&&StringTools.isInteger(processId))
    	  ps.setInt(4,Integer.parseInt(processId));
      else
    	  ps.setInt(4,0);
      ps.execute();
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(_conn);
    }
  }
}
