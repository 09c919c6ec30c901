/*
 * Uploads one image file in chunks over HTTP to a fixed avatar endpoint. startUpLoad first
 * re-encodes files over 400 KiB as smaller JPEGs in place, then runs upLoadData on a new thread.
 * Each chunk is a framed packet: a 4-byte big-endian length, a 512-byte area for the parameter
 * string, then up to 100 KiB of file data. The reply uses the same 4-byte length framing and holds
 * JSON whose ret field decides whether the next chunk is sent. uploadedBytes carries the send
 * offset, and failures set isException.
 */
package com.brirovio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class FileUpLoadOperation {
	
	private File file;
	private Context context;
	private String serverip = "http://203.0.113.10";
	private String urlStr = "/opendoor/public/index.php/api/users/avatar";

	/**
	 * Set to true when reading, parsing or sending fails, or when the reply has no ret field.
	 */
	private Boolean isException = false;

	/**
	 * Offset of the next chunk. It is skipped to before reading, so a second upLoadData call on
	 * the same instance resumes there.
	 */
	private long uploadedBytes = 0;
	private String filepath = "";
	private String fileinfopath = "";
	private String status = "1#";
	private String login_token;
	private String authHeader;

	public FileUpLoadOperation(File file, Context context){
		this.file = file;
		this.context = context;
		this.filepath = file.getPath();
	}

	/**
	 * Lets startUpLoad run the network work off the calling thread.
	 */
	Runnable fileupload = new Runnable(){
		@Override
		public void run() {
			upLoadData();
		}
	};

	public void startUpLoad(){

		// A missing file starts no upload at all.
		if(file.exists()){
			if(file.length() > 400 * 1024){
				// If compression fails, for example because the file does not decode as an image,
				// nothing is uploaded.
				if(compression()==1){
					return;
				}
			}
			Thread filethread = new Thread(fileupload);
			filethread.start();
		}
	}

	/*
	 * 图片压缩
	 */
	private int compression(){
		// Stays 1 unless the re-encoded file is fully written.
		int output = 1;
		Bitmap bitmap;
		ByteArrayOutputStream baos;
		byte[] compressed;
		FileOutputStream ops;
		BufferedOutputStream bos;
		int options = 80;
		try{
			bitmap = BitmapFactory.decodeFile(filepath);
			if(bitmap != null){
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				// Quality goes 90, then 80, 70 and down to 10 while the output is over 300 KiB, so
				// the result may still exceed that after the last pass.
				while(baos.toByteArray().length>300*1024&&options>0){
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
					options -= 10;
				}
				compressed = baos.toByteArray();
				// The JPEG bytes replace the original file at the same path, so a later
				// file.length() and MD5 see the compressed data.
				file.delete();//删除原文件
				file = new File(filepath);
				ops = new FileOutputStream(file);
				bos = new BufferedOutputStream(ops);
				bos.write(compressed);
				bos.close();
				ops.close();

				if(bitmap!=null&&!bitmap.isRecycled()){
					bitmap.recycle();
				}

				output = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return output;
	}

	private void upLoadData(){
		String filename;  //上传的文件名
		String all_Length; //上传文件的总长度
		String MD5; //上传文件的MD5文件校验码

		filename = filepath.substring(filepath.lastIndexOf("/")+1);

		all_Length = String.valueOf(file.length());
		// The MD5 covers the whole file and is computed once, so every chunk sends the same value.
		MD5 = getFileMd5(file);

		byte[] filedata; 
		int length_len = 0;
		int single_pack_len = 100*1024; //每一包最多上传多少字节
		filedata = new byte[single_pack_len];
		try (FileInputStream Filein = new FileInputStream(file)) {
			if(uploadedBytes != 0){
				Filein.skip(uploadedBytes);
			}
			while(true){
				// A file whose size is an exact multiple of 100 KiB ends with a read of -1, which
				// becomes 0 and sends an empty last packet.
				int readLength = Math.max(Filein.read(filedata), 0);     //判断是否为最后一包数据（文件已读完时为空的最后一包）
				String is_last_pack;
				// A short read marks the last packet. For a 250 KiB file the packets carry 100,
				// 100 and 50 KiB at offsets 0, 102400 and 204800.
				if(readLength < single_pack_len){
					is_last_pack="1";          //1表示最后一包数据
				}else{
					is_last_pack="0";
				}
				String str_para = filename+"&"+all_Length+"&"+MD5+"&"+is_last_pack+"&"+String.valueOf(uploadedBytes);  //平台请求的参数
				byte[] data_send; //发送的字节数组
				// 516 is 4 length bytes plus 512 bytes for the parameter string. Unused bytes of
				// that area stay zero.
				data_send = new byte[readLength+516];
				// The prefix counts everything after itself. A full chunk gives 103316 bytes in
				// total and a prefix of 103312.
				byte[] dataLength = intToBytes4(data_send.length - 4);  //传输数据的字节数组的长度转换为一个四个字节的字节数组
				byte[] req = str_para.getBytes("UTF-8");
				System.arraycopy(dataLength, 0, data_send, length_len, 4);     //前四个字节数据包的长度
				System.arraycopy(req, 0, data_send, length_len+4, req.length);    //4-516字节为文件名，文件大小，文件MD5验证码，包数据标识符
				System.arraycopy(filedata, 0, data_send, length_len+516, readLength);   //字节从516开始为文件数据包
				URL url = new URL(serverip+urlStr);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				conn.setConnectTimeout(10 * 1000); //连接超时时间

				// The token is read again for each chunk.
				login_token = PrefUtils.getString(context, "login_token", "");
				authHeader= "bearer {"+login_token+"}";
				conn.setRequestProperty("Authorization", authHeader);

				BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

				bos.write(data_send);
				bos.flush();

				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				String string_result = getResultData(bis);
				conn.disconnect();

				JSONObject resultJson = new JSONObject(string_result);
				// A reply without ret counts as an error. An empty reply from getResultData makes
				// the JSONObject constructor throw, and the catch sets the flag.
				if(resultJson.isNull("ret")){
					isException = true;
					break;
				}
				int  ret_status = resultJson.getInt("ret");

				// Any nonzero ret stops the upload without setting isException.
				if(ret_status!=0){
					break;
				}
				if(is_last_pack.equals("0")){
					// Only full packets reach here, so the buffer length equals the bytes just
					// sent.
					uploadedBytes += filedata.length;
				}else if(is_last_pack.equals("1")){
					// After the server accepts the last packet, the local file is deleted.
					file.delete();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isException = true;
		}
	}

	/**
	 * 获取服务器返回的处理结果
	 * 首先获取四个字节报文总字节数
	 * 然后获取相应字节的结果数据
	 * @param input 输入流
	 * @return 返回的处理结果
	 */
	private String getResultData(BufferedInputStream input){
		String str = "";
		try {
			byte[] byteNum = new byte[4]; //保存4个字节的数据
			// The first four bytes give the length of the body that follows.
			readFully(input, byteNum);
			int PackageLength = bytes4ToInt(byteNum);
			if (PackageLength < 0) {
				throw new IOException("Invalid package length: " + PackageLength);
			}

			ByteArrayOutputStream savedata = new ByteArrayOutputStream(Math.min(PackageLength, 8192));   //保存返回数据的数据包
			byte[] chunk = new byte[8192];
			int remaining = PackageLength;
			// Reads in chunks of up to 8 KiB until exactly PackageLength bytes arrive, so a
			// declared length needs no buffer of that size up front.
			while (remaining > 0) {
				int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
				if (read == -1) {
					throw new IOException("Unexpected end of stream");
				}
				savedata.write(chunk, 0, read);
				remaining -= read;
			}
			str = new String(savedata.toByteArray(), "utf-8");
		} catch (Exception e) {
			// On any failure the method returns the empty string.
			isException = true;
			e.printStackTrace(); 
		}
		return str;
	}

	/**
	 * 从输入流中读取字节数据
	 * @param input 输入流
	 * @param buff  保存读取的字节数据的数组
	 */
	private void readFully(BufferedInputStream input,byte[] buff){
		int count = 0;

			try {
				while(count<buff.length){
					int read = input.read(buff, count, buff.length-count);
					// On early end of stream the flag is set and the method returns with the
					// buffer only partly filled.
					if (read == -1) {
						throw new IOException("Unexpected end of stream");
					}
					count += read;
				}
			} catch (IOException e) {
				e.printStackTrace();
				isException = true;
			}

	}

	/**
	 * 功能描述：获取文件的MD5校验码
	 * @param file
	 * @return 输入文件的MD5校验码
	 **/
	private String getFileMd5(File file) {
		String resultGet = null;    //返回的文件的MD5校验码
		if (!file.isFile()) {
			return resultGet;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);     //通过输入流读取文件中数据
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return resultGet;
		}
		// Signum 1 keeps the digest positive. Its hex form drops leading zeros, so a digest whose
		// first byte is 0x0a gives 31 digits, and one "0" is added to make 32.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		if(bigInt.toString(16).length()<32){
			String lengthAdd = "";
			for(int i=0;i<32 - bigInt.toString(16).length();i++){
				lengthAdd += "0";
			}
			resultGet = lengthAdd + bigInt.toString(16);
		}else{
			resultGet = bigInt.toString(16);
		}
		return resultGet;
	}
	/** 
	 * 将int转为高字节在前，低字节在后的byte数组 
	 */  
	private byte[] intToBytes4(int num) {  
		byte[] b = new byte[4];  
		for (int i = 0; i < 4; i++) {  
			// Most significant byte first: 516 becomes {0, 0, 2, 4}.
			b[i] = (byte)(num >> (24-i*8));  
		}  
		return b;  
	}  
	/** 
	 * bytes字节数组转为int类型 
	 * @param b bytes字节数组 
	 * @return 
	 */ 
	private int bytes4ToInt(byte[] b) {  
		int res = 0;  
		for (int i = 0; i<4; i++) {  
			res <<= 8;  
			// The mask stops negative bytes from sign-extending: {0, 0, 1, 0xff} gives 511.
			int temp = b[i]&0xff;  
			res = res|temp;  
		}
		return res;  
	}

	private void makelog(String path){
		File fileinfo = new File(path);
		try {
			// Overwrites any existing file at path with the text "uploading".
			OutputStream outstream = new FileOutputStream(fileinfo);
			OutputStreamWriter out = new OutputStreamWriter(outstream); 

			out.write("uploading"); 
			out.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	private void deletefile(String path){
		File fileinfo = new File(path);
		fileinfo.delete();
	}
}
