import java.lang.reflect.Method;

/*
** runs a reflective java method call on its own thread
*/
public class ccSyncCall extends Thread
{
	Object target;
	Method method;
	
	/*
	** here we will pass a reflection reference to a function and its target object
	*/
	public ccSyncCall( Object _target, Method _method )
	{
		target	= _target;
		method	= _method;		
	}
	
	/*
	** we create the reflection reference for ourselves
	*/
	public ccSyncCall( Object _target, String method ) throws NoSuchMethodException
	{
		target	= _target;
		// Only a public, no-argument method, inherited ones included, can be found; any other name
		// fails here with NoSuchMethodException.
		this.method	= target.getClass().getMethod( method );
	}
	
	/*
	** invokes the method on the target, ignoring any failure
	*/
	public void run()
	{
		try{	method.invoke( target );	}
		catch(Throwable e){ return; }
	}
}
