/**
 * Holds a name with an integer count; both fields stay package-visible and mutable.
 */
final class NameCount
{
	String name;
	
	int count;
	
	NameCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
