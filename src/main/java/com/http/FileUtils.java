/*
 * Static helpers for the local file system: MD5 hashing, sizing, path splitting, wildcard search,
 * creating, reading, copying, gzip compression and expansion, listing and deletion. Most methods
 * report failure by returning null, false or 0 and printing the exception to standard output
 * instead of throwing. Wildcard work starts in findFiles, which turns a glob into an anchored
 * regex and passes it to filePattern for one directory or filePatternAll for a recursive walk;
 * deleteMatchFiles and deleteMatchThoroFiles delete whatever it returns. copyFile, gzipFile and
 * unGzipFile with a String target call createDirs first so the target's parent folder exists.
 * deleteDir and deleteAllFiles call each other to empty a tree depth first before removing each
 * directory.
 */
package com.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 文件操作
 */

public class FileUtils {

	/**
	 * Encodes each byte as two lowercase hex digits, so a 16-byte MD5 digest becomes 32
	 * characters; a null array yields "".
	 */
	public static String byte2hex(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		String tmp = "";
		for (int n = 0; b != null && n < b.length; n++) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff" rather than
			// "ffffffff".
			tmp = Integer.toHexString(b[n] & 0XFF);
			// Single digits are zero-padded, e.g. byte 10 gives "0a", keeping every byte exactly
			// two characters wide.
			if (tmp.length() == 1) {
				sb.append('0');
			}
			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * 获取文件MD5
	 * 
	 * @param file
	 * @return 获取失败返回null
	 */
	public static String getFileMD5(File file) {
		if (file == null) {
			return null;
		}
		FileInputStream fis = null;
		// Directories and missing paths skip the try block and fall through to the final null.
		if (file.isFile()) {
			try {
				fis = new FileInputStream(file);
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[1024];
				int length = -1;
				// Reads in 1024-byte chunks so large files never have to fit in memory; only the
				// bytes actually read are fed to the digest.
				while ((length = fis.read(buffer, 0, 1024)) != -1) {
					md.update(buffer, 0, length);
				}
				return byte2hex(md.digest());
			} catch (Exception e) {
				// Any exception, such as a read failure, is printed and the method falls through
				// to return null.
				System.out.println("{FileUtils} [getFileMD5] error : " + e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						System.out.println("{FileUtils} [getFileMD5] FileInputStream close error : " + e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取文件大小 字节单位
	 * 
	 * @param file
	 * @return 获取失败返回0
	 */
	public static long getFileSize(File file) {
		// A directory or missing path gives 0, so 0 cannot distinguish an empty file from a
		// failure.
		if(!file.isFile())
			return 0l;
		return file.length();
	}
	

	/**
	 * 获取文件大小 字节单位
	 * 
	 * @return 获取失败返回0
	 */
	public static long getFileSize(String pathandName) {
		File file=new File(pathandName);
		// pathIsExist also rejects null and empty names, so they return 0 as well.
		if(!pathIsExist(pathandName) || !file.isFile())
			return 0;
		return file.length();
	}

	/**
	 * 解析文件路径和文件名
	 * @param pathandName
	 */
	public static String[] parseFilePathAndName(String pathandName) {
		if(pathandName!=null && !"".equals(pathandName)){
			String[] result = new String[2];
			// A forward slash wins; a backslash is only searched when no '/' exists. Example:
			// "dir/sub/a.txt" gives sp=7 and ["dir/sub", "a.txt"]; "a.txt" gives sp=-1 and ["",
			// "a.txt"].
			int sp = pathandName.lastIndexOf("/");
			if(sp==-1) sp = pathandName.lastIndexOf("\\");
			// Math.max turns sp=-1 into an end index of 0, so a bare name gets an empty path
			// instead of an out-of-range substring.
			result[0] = pathandName.substring(0, Math.max(sp, 0)); 
			result[1] = pathandName.substring(sp+1);
			return result;
		}
		return null;
	}
	
	/**
	 * 解析文件名称
	 * @param filename
	 * @return [文件名称，文件扩展名]
	 */
	public static String[] parseFileName(String filename){
		if(filename!=null && !"".equals(filename)){
			// Only one leading slash is removed.
			if(filename.startsWith("/")){
				filename=filename.substring(1);
			}
			String[] result = new String[2];
			// Splits at the last dot: "a.tar.gz" gives ["a.tar", "gz"], ".bashrc" gives ["",
			// "bashrc"], and "readme" gives ["readme", ""].
			int sp = filename.lastIndexOf(".");
			if(sp==-1){
				result[0] = filename; 
				result[1] = "";
			}else{
				result[0] = filename.substring(0, sp); 
				result[1] = filename.substring(sp+1);
			}
			return result;
		}
		return null;
	}

	/**
	 * 查找目录中符合通配符的文件列表
	 * @param dirpath 目录路径
	 * @param filePattern 通配符，可以使用"*" ,"?"符号
	 * @param isBrowseAll 是否遍历子目录
	 */
	public static List<File> findFiles(String dirpath,String filePattern,boolean isBrowseAll) {
		// A missing, null or empty directory path returns null rather than an empty list.
		if(!pathIsExist(dirpath)) return null;
		File rootDir=new File(dirpath);  
		String globPattern = filePattern==null ? "*" : filePattern; 
		// Each step swaps a glob character for '#' and then replaces every '#' with regex text.
		// Dots are escaped first so the '.' later produced for '*' and '?' stays a wildcard. Trace
		// for "log?.*": "log?\.*", then "log?\..*", then "log.\..*".
		globPattern = globPattern.replace('.', '#').replaceAll("#", "\\\\.");
		globPattern = globPattern.replace('*', '#').replaceAll("#", ".*");
		globPattern = globPattern.replace('?', '#').replaceAll("#", ".");
		// The anchors force the whole file name to match, not just a substring, so "*.txt" does
		// not match "a.txt.bak".
		Pattern p=Pattern.compile("^"+globPattern+"$");  
		List<File> filelist;
		// A null filePattern became "*", which matches every name.
		if(isBrowseAll) filelist=filePatternAll(rootDir,p);
		else filelist=filePattern(rootDir,p);
		return filelist; 
	}

	/**
	 * Checks only the direct children of dir and keeps regular files whose name matches;
	 * subdirectories are skipped. Returns null when dir is not a directory or cannot be listed,
	 * and an empty list when nothing matches.
	 */
	public static List<File> filePattern(File dir,Pattern  p){  
		if(dir==null || !dir.exists() || !dir.isDirectory()) 
			return null;
		File[] filelist = dir.listFiles();
		if(filelist!=null){
			Matcher fMatcher=null;  
			List<File> fileList=new ArrayList<File>();  
			for(File file:filelist){  
				if(!file.isFile()) continue;
				fMatcher=p.matcher(file.getName());  
				if(fMatcher.matches()) 
					fileList.add(file);  
			}
			return fileList;  
		}
		return null;
	}  

	/**
	 * Recursive walk: a matching file returns a one-element list, a directory returns its
	 * children's results merged, and a non-matching file returns null, which the caller skips.
	 * Directory names are never tested or added.
	 */
	public static List<File> filePatternAll(File dir,Pattern  p){  
		if(dir==null || !dir.exists()) 
			return null;
		File[] filelist;
		if(dir.isFile()){
			Matcher fMatcher=p.matcher(dir.getName());
			if(fMatcher.matches()){
				List<File> fileList=new ArrayList<File>();
				fileList.add(dir);
				return fileList; 
			}
		}else if(dir.isDirectory()){
			filelist = dir.listFiles();
			if(filelist!=null){
				List<File> fileList=new ArrayList<File>();
				List<File> subfileList=null;
				for(File file:filelist){
					subfileList=filePatternAll(file,p);
					if(subfileList!=null) fileList.addAll(subfileList);
				}
				return fileList;  
			}
		}
		return null;
	}  

	/**
	 * 判断文件或者目录是否存在 
	 * @param dirPathName
	 * @return
	 */
	public static boolean pathIsExist(String dirPathName){
		// Null and "" count as not existing.
		if(dirPathName!=null && !"".equals(dirPathName)){
			File dirPath=new File(dirPathName);
			if(dirPath.exists()) 
				return true;
		}
		return false;
	}
	
	/**
	 * 创建目录
	 * @param filepath
	 * @return
	 */
	public static boolean createDirs(String filepath){
		try{
			if(filepath!=null && !"".equals(filepath)){
				// Only the parent part before the last '/' is created, never the final name. For
				// example "a/b/c.txt" creates "a/b". An existing parent counts as success; a name with
				// no '/' has the current directory "." as its parent.
				int spint = filepath.lastIndexOf("/");
				File path=new File(spint==-1 ? "." : filepath.substring(0, spint));
				if(path.exists()) return true;
				// mkdirs can create several missing levels at once and returns false if any step
				// fails.
				return path.mkdirs();
			}
			return false;
		}catch(Exception e){
			System.out.println("{FileUtils} [createDirs] error : "+e);
			return false;
		}
	}
	
	/**
	 * 创建空文件
	 * @param filepath
	 * @return
	 */
	public static boolean createFile(String filepath){
		try{
			if(filepath!=null && !"".equals(filepath)){
				int spint = filepath.lastIndexOf("/");
				// Requiring spint>0 skips parent creation for names with no slash or only a
				// leading slash such as "/x"; those are created directly.
				if(spint>0){
					File path=new File(filepath.substring(0, spint));
					path.mkdirs();
				}
				File file =new File(filepath);
				// An existing file is left untouched; the result reports whether anything exists
				// at the path afterwards.
				if(!file.exists()) file.createNewFile();
				return file.exists();
			}
			return false;
		}catch(Exception e){
			System.out.println("{FileUtils} [createFile] error : "+e);
			return false;
		}
	}
	
	/**
	 * 创建文件
	 * @param filepath
	 * @param content
	 * @return
	 */
	public static boolean createFile(String filepath,String content){
		FileWriter fw=null;
		try{
			if(filepath!=null && !"".equals(filepath)){
				boolean createok=false;
				int spint = filepath.lastIndexOf("/");
				if(spint>0){
					File path=new File(filepath.substring(0, spint));
					path.mkdirs();
				}
				File file =new File(filepath);
				if(!file.exists()) file.createNewFile();
				if(file.exists()) createok=true;
				// With content, the FileWriter overwrites the whole file rather than appending;
				// null content leaves the file as it is, possibly empty.
				if(content!=null && createok){
					fw=new FileWriter(file);
					fw.write(content);
				}
				return createok;
			}
			return false;
		}catch(Exception e){
			System.out.println("{FileUtils} [createFile] error : "+e);
			return false;
		}finally{
			if(fw!=null){
				try{
					fw.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [createFile] FileWriter close error : "+e);
				}
			}
		}
	}

	/**
	 * 获取文件字节
	 * @param filepath
	 * @return
	 */
	public static byte[] getFileBytes(String filepath){
		FileInputStream input=null;
		File srcfile=new File(filepath);
		if(!srcfile.exists() || !srcfile.isFile()) return null;
		try{
			input=new FileInputStream(srcfile);
			// The buffer is sized from the file's length at this moment and filled by a single
			// read call.
			byte[] filebytes=new byte[(int)srcfile.length()];
			input.read(filebytes);
			return filebytes;
		}catch(Exception e){
			System.out.println("{FileUtils} [getFileBytes] error : "+e);
			return null;
		}finally{
			if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [getFileBytes] FileInputStream close error : "+e);
				}
			}
		}
	}
	
	/**
	 * 复制文件
	 * @param srcfilepath
	 * @param destfilepath
	 * @return
	 */
	public static boolean copyFile(String srcfilepath,String destfilepath){
		FileInputStream input=null;
		FileOutputStream output=null;
		File srcfile=new File(srcfilepath);
		if(!srcfile.exists() || !srcfile.isFile()) return false;
		// createDirs builds the destination's parent folders; if that fails, nothing is copied and
		// false is returned.
		if(!createDirs(destfilepath)) return false;
		try{
			input=new FileInputStream(srcfile);
			// FileOutputStream truncates an existing destination before writing.
			output=new FileOutputStream(destfilepath);
			byte[] buffer=new byte[1024];
			int count=0;
			// Copies in 1 KiB chunks and writes only count bytes, so the last partial chunk is not
			// padded.
			while((count=input.read(buffer))!=-1){
				output.write(buffer, 0, count);
			}
			return true;
		}catch(Exception e){
			System.out.println("{FileUtils} [copyFile] error : "+e);
			return false;
		}finally{
			// Each stream is closed in its own try, so a failing close on the input still lets the
			// output be closed.
			if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileInputStream close error : "+e);
				}
			}
			if(output!=null){
				try{
					output.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileOutputStream close error : "+e);
				}
			}
		}
	}
	
	/**
	 * 复制文件
	 * @param srcfile
	 * @param destfilepath
	 * @return
	 */
	public static boolean copyFile(File srcfile,String destfilepath){
		FileInputStream input=null;
		FileOutputStream output=null;
		if(!srcfile.exists() || !srcfile.isFile()) return false;
		if(!createDirs(destfilepath)) return false;
		try{
			input=new FileInputStream(srcfile);
			output=new FileOutputStream(destfilepath);
			byte[] buffer=new byte[1024];
			int count=0;
			while((count=input.read(buffer))!=-1){
				output.write(buffer, 0, count);
			}
			return true;
		}catch(Exception e){
			System.out.println("{FileUtils} [copyFile] error : "+e);
			return false;
		}finally{
			if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileInputStream close error : "+e);
				}
			}
			if(output!=null){
				try{
					output.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileOutputStream close error : "+e);
				}
			}
		}
	}
	
	/**
	 * 复制文件
	 * @param srcfile
	 * @param destfile
	 * @return
	 */
	public static boolean copyFile(File srcfile,File destfile){
		FileInputStream input=null;
		FileOutputStream output=null;
		if(!srcfile.exists() || !srcfile.isFile()) return false;
		try{
			input=new FileInputStream(srcfile);
			// This overload does not call createDirs, so the destination's parent must already
			// exist; otherwise the exception is caught and false is returned.
			output=new FileOutputStream(destfile);
			byte[] buffer=new byte[1024];
			int count=0;
			while((count=input.read(buffer))!=-1){
				output.write(buffer, 0, count);
			}
			return true;
		}catch(Exception e){
			System.out.println("{FileUtils} [copyFile] error : "+e);
			return false;
		}finally{
			if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileInputStream close error : "+e);
				}
			}
			if(output!=null){
				try{
					output.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [copyFile] FileOutputStream close error : "+e);
				}
			}
		}
	}
	
	

	/**
	 * GZIP文件压缩
	 * 
	 * @param srcfilepath
	 * @param destfilepath
	 * @return
	 */
	public static boolean gzipFile(String srcfilepath,String destfilepath){
		// Delegates to the File overload, which does the checks and the work.
		return gzipFile(new File(srcfilepath), destfilepath);
	}
	
	/**
	 * GZIP文件压缩
	 * 
	 * @param srcfile
	 * @param gzipfilepath
	 * @return
	 */
	public static boolean gzipFile(File srcfile,String gzipfilepath){
		FileInputStream input=null;
		GZIPOutputStream gzipOutput=null;
		if(!srcfile.exists() || !srcfile.isFile()) return false;
		if(!createDirs(gzipfilepath)) return false;
		try{
			input=new FileInputStream(srcfile);
			// The gzip trailer is only written when gzipOutput is closed in finally, which
			// completes before the caller sees true; that close also closes the wrapped
			// FileOutputStream.
			gzipOutput=new GZIPOutputStream(new FileOutputStream(gzipfilepath));
			byte[] buffer=new byte[1024];
			int count=0;
			while((count=input.read(buffer))!=-1){
				gzipOutput.write(buffer, 0, count);
			}
			return true;
		}catch(Exception e){
			System.out.println("{FileUtils} [gzipFile] error : "+e);
			return false;
		}finally{
			if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [gzipFile] FileInputStream close error : "+e);
				}
			}
			if(gzipOutput!=null){
				try{
					gzipOutput.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [gzipFile] GZIPOutputStream close error : "+e);
				}
			}
		}
	}

	/**
	 * GZIP文件解压
	 * 
	 * @param gzipfilepath
	 * @param filepath
	 * @return
	 */
	public static boolean unGzipFile(String gzipfilepath,String filepath) {
		return unGzipFile(new File(gzipfilepath), filepath);
	}
	
	/**
	 * GZIP文件解压
	 * 
	 * @param gzipfile
	 * @param filepath
	 * @return
	 */
	public static boolean unGzipFile(File gzipfile,String filepath) {
		FileInputStream input=null;
		GZIPInputStream gzipInput=null;
		FileOutputStream output=null;
		// Only names ending in lowercase ".gz" are accepted; "a.GZ" is rejected before any
		// reading.
		if(!gzipfile.exists() || !gzipfile.isFile() || !gzipfile.getName().endsWith(".gz")) return false;
		if(!createDirs(filepath)) return false;
		try{
			input=new FileInputStream(gzipfile);
			// The GZIPInputStream constructor reads the gzip header, so a non-gzip file fails
			// here, is caught as false, and leaves gzipInput null.
			gzipInput=new GZIPInputStream(input);
			output=new FileOutputStream(filepath);
			byte[] buffer=new byte[1024];
			int count=0;
			while((count=gzipInput.read(buffer))!=-1){
				output.write(buffer, 0, count);
			}
			return true;
		}catch(Exception e){
			System.out.println("{FileUtils} [unGzipFile] error : "+e);
			return false;
		}finally{
			// Closing gzipInput also closes the stream it wraps, so the raw input is closed
			// separately only when the wrapper was never built.
			if(gzipInput!=null){
				try{
					gzipInput.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [unGzipFile] GZIPInputStream close error : "+e);
				}
			}else if(input!=null){
				try{
					input.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [unGzipFile] FileInputStream close error : "+e);
				}
			}
			if(output!=null){
				try{
					output.close();
				}catch(Exception e){
					System.out.println("{FileUtils} [unGzipFile] FileOutputStream close error : "+e);
				}
			}
		}
	}
	
	/**
	 * 列表目录中的所有文件文件和目录
	 * 
	 * @param dirPathName
	 * @return
	 */
	public static List<String> listAllFiles(String dirPathName){
		// Returns bare names, not paths, for both files and directories, in the order listFiles
		// yields them.
		File dirPath=new File(dirPathName);
		if(dirPath.exists() && dirPath.isDirectory()){
			List<String> filelist=new ArrayList<String>();
			File[] files=dirPath.listFiles();
			for(File f:files){
				filelist.add(f.getName());
			}
			return filelist;
		}
		return null;
	}

	/**
	 * 列表目录中的所有文件文件
	 * 
	 * @param dirPathName
	 * @return
	 */
	public static List<String> listFiles(String dirPathName){
		File dirPath=new File(dirPathName);
		if(dirPath.exists() && dirPath.isDirectory()){
			List<String> filelist=new ArrayList<String>();
			File[] files=dirPath.listFiles();
			for(File f:files){
				// Only regular files are kept; subdirectories are skipped.
				if(f.isFile()) filelist.add(f.getName());
			}
			return filelist;
		}
		return null;
	}
	
	/**
	 * 列表目录中的所有目录
	 * 
	 * @param dirPathName
	 * @return
	 */
	public static List<String> listDirs(String dirPathName){
		File dirPath=new File(dirPathName);
		if(dirPath.exists() && dirPath.isDirectory()){
			List<String> filelist=new ArrayList<String>();
			File[] files=dirPath.listFiles();
			for(File f:files){
				// Only subdirectory names are kept; files are skipped.
				if(f.isDirectory()) filelist.add(f.getName());
			}
			return filelist;
		}
		return null;
	}
	
	/**
	 * 删除文件
	 * 
	 * @param pathNamefile
	 * @return
	 */
	public static boolean deleteFile(String pathNamefile){
		File dirPath=new File(pathNamefile);
		if(dirPath.exists()){
			// File.delete refuses a non-empty directory and returns false; use deleteDir for whole
			// trees.
			return dirPath.delete();
		}
		return false;
	}
	
	/**
	 * 删除文件
	 * 
	 * @param dirfile
	 * @return
	 */
	public static boolean deleteFile(File dirfile){
		if(dirfile.exists()){
			return dirfile.delete();
		}
		return false;
	}
	
	/**
	 * 删除多个文件
	 * 
	 * @param fileList
	 */
	public static void deleteFiles(List<File> fileList){
		// Individual delete failures are ignored, and a null list throws NullPointerException.
		for(File file:fileList){
			if(file.exists()) file.delete();
		}
	}
	
	/**
	 * 删除目录路径
	 * 
	 * @param dirPathName
	 * @return
	 */
	public static boolean deleteDir(String dirPathName){
		File dirPath=new File(dirPathName);
		if(dirPath.exists() && dirPath.isDirectory()){
			// The contents are removed first because File.delete cannot remove a non-empty
			// directory; the result depends only on removing the directory itself.
			deleteAllFiles(dirPathName);
			return deleteFile(dirPathName);
		}
		return false;
	}
	
	/**
	 * 删除目录中的所有文件
	 * 
	 * @param dirPathName
	 * @return
	 */
	public static boolean deleteAllFiles(String dirPathName){
		String sepa="/";
		File dirPath=new File(dirPathName);
		if(dirPath.exists() && dirPath.isDirectory()){
			boolean delok=true;
			// A trailing '/' is added so child paths join correctly, e.g. "tmp" plus "x" gives
			// "tmp/x".
			dirPathName = dirPathName.endsWith(sepa) ? dirPathName : dirPathName+sepa;
			StringBuffer bufstr=new StringBuffer();
			File file;
			String[] filenames=dirPath.list();
			for(int i=0;i<filenames.length;i++){
				bufstr.setLength(0);
				bufstr.append(dirPathName).append(filenames[i]);
				String pathandname=bufstr.toString();
				file=new File(pathandname);
				// Subdirectories recurse through deleteDir; a failure clears delok but the loop
				// continues, deleting as much as it can.
				if(file.isDirectory()){
					if(!deleteDir(pathandname)) delok=false;
				}else{
					if(!file.delete()) delok=false;
				}
			}
			return delok;
		}
		return false;
	}
	
	/**
	 * 通过通配符删除目录中符合文件
	 * @param dirPathName
	 * @param filePattern 通配符，可以使用"*" ,"?"符号
	 * @return
	 */
	public static boolean deleteMatchFiles(String dirPathName,String filePattern){
		boolean delok=true;
		// Non-recursive match; a missing directory gives false, while an empty match list gives
		// true.
		List<File> files=findFiles(dirPathName,filePattern,false);
		if(files==null) return false;
		for(File f:files){
			if(!f.delete()) delok=false;
		}
		return delok;
	}
	
	/**
	 * 通过通配符删除目录中符合文件
	 * @param dirPathName
	 * @param filePattern 通配符，可以使用"*" ,"?"符号
	 * @return
	 */
	public static boolean deleteMatchThoroFiles(String dirPathName,String filePattern){
		boolean delok=true;
		// Recursive match: matching files in every subdirectory are deleted, but no directory is
		// removed.
		List<File> files=findFiles(dirPathName,filePattern,true);
		if(files==null) return false;
		for(File f:files){
			if(!f.delete()) delok=false;
		}
		return delok;
	}
}
