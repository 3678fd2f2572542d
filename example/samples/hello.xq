declare variable $name external;
<hello items="{count(//item)}">{$name}</hello>
