print("builtin lua")
